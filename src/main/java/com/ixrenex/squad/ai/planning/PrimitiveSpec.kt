package com.ixrenex.squad.ai.planning

/** Ordinary action plus only the semantics it declares. */
data class PrimitiveSpec(
    val identity: String,
    val action: ActionSpec<*>,
    val contract: TaskContract,
    val effects: Effects = Effects.NONE,
    val planning: Condition = contract.precondition,
) {
    init {
        // Construction throws IllegalArgumentException when identity is empty or only whitespace.
        require(identity.isNotBlank())
    }
}

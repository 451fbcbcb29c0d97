package com.ixrenex.squad.ai.planning

data class ActionSpec<P : Any>(
    val key: ActionKey<P>,
    val parameters: P,
    val resources: Set<ResourceKey> = emptySet(),
    val priority: Int = 0,
    val timeoutTicks: Long = 600L,
) {
    init {
        // Fails at construction on wrongly typed parameters or a zero or negative timeout.
        require(key.type.isInstance(parameters) && timeoutTicks > 0L)
    }
}

package com.ixrenex.squad.ai.planning

/**
 * Type-safe task identity. The [type] instance makes every poisoned erased cast
 * fail immediately instead of with an untraceable ClassCastException.
 */
public data class TaskKey<P : Any> (
    public val name: String,
    public val type: Class<P>
) {
    init {
        // Blank names are rejected. Keys with equal names but different types are unequal.
        require(name.isNotBlank())
    }

    public fun call(parameters: P): TaskCall<P> = TaskCall(this, parameters)
}

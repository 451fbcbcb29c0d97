package com.ixrenex.squad.ai.planning

/**
 * Typed primitive or method call. A unique [TaskKey] makes runtime cast failure
 * impossible after construction.
 */
public data class TaskCall<P : Any> (
    public val key: TaskKey<P>,
    public val parameters: P
) {
    /**
     * Rejects parameters that are not instances of key.type, so they always match.
     */
    init {
        require(key.type.isInstance(parameters))
    }
}

/*
 * Turns a task's parameters and facts into a TaskResolution; untyped calls are checked before
 * dispatch.
 */
package com.ixrenex.squad.ai.planning

/**
 * Domain task.
 */
public sealed class TaskDefinition<P : Any>(
    public val key: TaskKey<P>
) {
    protected abstract fun resolve(parameters: P, facts: FactView): TaskResolution

    internal fun resolve(call: TaskCall<*>, facts: FactView): TaskResolution {
        // A mismatched key or parameter type fails here, before the cast.
        require(key == call.key && key.type.isInstance(call.parameters))
        @Suppress("UNCHECKED_CAST")
        return resolve(key.type.cast(call.parameters), facts)
    }
}

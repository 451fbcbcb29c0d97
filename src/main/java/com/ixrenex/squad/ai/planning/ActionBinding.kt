/*
 * Pairs an action key with the constructor of its execution, checking and casting the untyped spec
 * first.
 */
package com.ixrenex.squad.ai.planning

class ActionBinding<P : Any>(
    val key: ActionKey<P>,
    private val create: (ExecutionTicket, P) -> ActionExecution,
) {
    internal fun instantiate(ticket: ExecutionTicket, spec: ActionSpec<*>): ActionExecution {
        // Throws IllegalArgumentException on a foreign key or wrongly typed parameters.
        require(spec.key == key && key.type.isInstance(spec.parameters))
        return create(ticket, key.type.cast(spec.parameters))
    }
}

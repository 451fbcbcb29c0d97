/*
 * Routes each spec to the binding registered for its key, failing on construction if keys or names
 * repeat.
 */
package com.ixrenex.squad.ai.planning

class ActionRegistry(bindings: List<ActionBinding<*>>) : ActionFactory {
    private val bindings = bindings.associateBy { it.key }

    init {
        // associateBy keeps only the last binding per key, so a shorter map means a duplicate key.
        require(this.bindings.size == bindings.size) { "Duplicate action binding" }
        // Two keys sharing a name but differing in type are also rejected.
        require(bindings.map { it.key.name }.distinct().size == bindings.size) { "Conflicting action names" }
    }

    override fun create(ticket: ExecutionTicket, spec: ActionSpec<*>): ActionExecution {
        val binding = bindings[spec.key] ?: throw IllegalArgumentException("Unregistered action: ${spec.key.name}")
        return binding.instantiate(ticket, spec)
    }
}

/*
 * Indexes the task definitions for one agent level by key, so a task call can look up its
 * definition.
 */
package com.ixrenex.squad.ai.planning

class HtnDomain(
    val level: AgentLevel,
    definitions: List<TaskDefinition<*>>,
) {
    private val definitions: Map<TaskKey<*>, TaskDefinition<*>> = definitions.associateBy { it.key }

    init {
        // Rejects duplicate keys and also distinct keys that share a name.
        require(this.definitions.size == definitions.size)
        require(definitions.map { it.key.name }.distinct().size == definitions.size)
    }

    internal fun definition(call: TaskCall<*>): TaskDefinition<*>? = definitions[call.key]
}

/*
 * Holds task calls as dependency nodes and rejects duplicate ids, unknown or self dependencies,
 * and cycles at construction; sequence builds a simple chain.
 */
package com.ixrenex.squad.ai.planning

/** Static dependency DAG. */
public class TaskNetwork (nodes: List<NetworkNode>) {
    public val nodes: List<NetworkNode> = nodes.toList()

    init {
        require(nodes.map(NetworkNode::id).distinct().size == nodes.size) {
            "Duplicate network node"
        }

        val ids = nodes.mapTo(HashSet(), NetworkNode::id)
        require(nodes.all {
            it.after.all(ids::contains) && it.id !in it.after
        }) {
            "Missing or self dependency"
        }

        val remaining = nodes.associateBy(NetworkNode::id).toMutableMap()
        val completed = HashSet<String>()
        // Each pass removes every node whose dependencies are all completed; if nodes remain but
        // none is ready, they form a cycle, so A after B with B after A stalls on the first pass.
        while (remaining.isNotEmpty()) {
            val ready = remaining.values.filter { completed.containsAll(it.after) }
            require(ready.isNotEmpty()) { "Cyclic task network" }
            ready.forEach {
                completed.add(it.id)
                remaining.remove(it.id)
            }
        }
    }

    public companion object {
        public val EMPTY: TaskNetwork = TaskNetwork(emptyList())

        /**
         * Node ids are indices, so three calls give 0, then 1 after 0, then 2 after 1.
         */
        public fun sequence(vararg calls: TaskCall<*>): TaskNetwork =
            TaskNetwork(
                calls.mapIndexed { index, call ->
                    NetworkNode(
                        id = index.toString(),
                        call = call,
                        after = if (index == 0) emptySet() else setOf((index - 1).toString())
                    )
                }
            )
    }
}

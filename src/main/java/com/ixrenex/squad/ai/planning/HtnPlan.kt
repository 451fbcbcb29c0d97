/*
 * Holds a planned task graph with its guards and fact dependencies. Construction rejects duplicate
 * identities or nodes, unknown predecessors and cycles. `inputUnchanged` checks that every
 * dependency still holds against a snapshot.
 */
package com.ixrenex.squad.ai.planning

data class HtnPlan(
    val owner: PlanOwner,
    val tasks: List<PlannedTask>,
    val guards: List<PlanGuard>,
    val dependencies: List<FactDependency>,
) {
    init {
        require(tasks.map { it.spec.identity }.distinct().size == tasks.size) {
            "Duplicate execution identity"
        }
        require(tasks.map { it.node }.distinct().size == tasks.size) { "Duplicate execution node" }
        val ids = tasks.mapTo(HashSet()) { it.node }
        // Each node must be non-blank, must not list itself and may only list nodes that exist in
        // this plan.
        require(tasks.all { it.node.isNotBlank() && it.node !in it.after && ids.containsAll(it.after) }) {
            "Invalid execution dependency"
        }
        // Peel off tasks whose predecessors are all done; a stall means a cycle.
        val pending = tasks.associateByTo(linkedMapOf()) { it.node }
        val done = HashSet<String>()
        while (pending.isNotEmpty()) {
            val ready = pending.values.filter { done.containsAll(it.after) }
            require(ready.isNotEmpty()) { "Cyclic execution graph" }
            // Example: with A after nothing and B after A, the first round removes A and the
            // second removes B. If A is after B and B is after A, the ready list stays empty.
            ready.forEach { done += it.node; pending.remove(it.node) }
        }
    }

    /**
     * Returns true when there are no dependencies.
     */
    fun inputUnchanged(facts: FactSnapshot): Boolean = dependencies.all { it.unchanged(facts) }
}

/*
 * Runs a budgeted, depth-first hierarchical task network search that turns one root task into an
 * ordered plan of primitive tasks. Partial plans wait on a stack; each unit of work pops the
 * newest one, picks an abstract task whose predecessors are already primitive, and resolves it
 * against the fact snapshot. That snapshot carries the projected effects of the task's ancestors.
 * Callers repeat `advance` until it stops returning Deferred. The first final result is cached,
 * and `inputUnchanged` tells whether the facts read so far still hold.
 */
package com.ixrenex.squad.ai.planning

import java.util.ArrayDeque

class HtnPlanningSession(
    private val domain: HtnDomain,
    private val owner: PlanOwner,
    root: TaskCall<*>,
    private val facts: FactSnapshot,
    private val maxExpansions: Int = 4096,
    private val maxDepth: Int = 64,
    private val event: (PlanningEvent) -> Unit = {},
) {
    // Each node id is the path of method and child ids from "root". `after` holds the ids of its
    // direct predecessors, and `primitive` stays null until the task is resolved.
    private data class Node(
        val id: String,
        val call: TaskCall<*>,
        val after: Set<String>,
        val primitive: PrimitiveSpec? = null,
    )

    private data class Candidate(
        val nodes: List<Node>,
        val guards: List<PlanGuard> = emptyList(),
        val dependencies: List<FactDependency> = emptyList(),
    )

    // Used as a stack: pollLast and += both work on the tail, so the search is depth-first.
    private val frontier = ArrayDeque<Candidate>()
    private val unknown = linkedSetOf<String>()
    private val reasons = mutableListOf<String>()
    private val readDependencies = linkedSetOf<FactDependency>()
    private var expanded = 0
    private var result: PlanningResult? = null
    val expansions: Int
        get() = expanded

    // The root candidate is pushed here, so the first advance call already has work.
    init {
        require(maxExpansions > 0 && maxDepth > 0)
        require(facts.owner == owner.agent && domain.level == owner.agent.level) { "Foreign planning context" }
        frontier += Candidate(listOf(Node("root", root, emptySet())))
    }

    // This covers reads from every expansion so far, abandoned branches included, not only the
    // ones behind the final plan.
    fun inputUnchanged(current: FactSnapshot): Boolean {
        require(current.owner == owner.agent)
        return readDependencies.all { it.unchanged(current) }
    }

    fun advance(work: Int): PlanningResult {
        require(work > 0)
        // A finished session returns its cached result and does no more work.
        result?.let { return it }
        repeat(work) {
            // An empty stack means every branch was dropped: missing facts give WaitingForFacts,
            // otherwise up to 32 of the latest reasons are returned.
            val candidate = frontier.pollLast() ?: return finish(
                if (unknown.isNotEmpty()) PlanningResult.WaitingForFacts(unknown.toSet())
                else PlanningResult.Failed(reasons.takeLast(32)),
            )
            // First abstract task whose predecessors are all already primitive.
            val node = candidate.nodes.firstOrNull { task ->
                task.primitive == null && task.after.all { required ->
                    candidate.nodes.any { it.id == required && it.primitive != null }
                }
            }
            // With no abstract task left to pick, every node must be primitive; an abstract task
            // still blocked here means the after sets loop.
            if (node == null) {
                check(candidate.nodes.all { it.primitive != null }) { "Planner dependency cycle" }
                return finish(
                    PlanningResult.Ready(
                        HtnPlan(
                            owner,
                            candidate.nodes.map { PlannedTask(it.id, it.primitive!!, it.after) },
                            candidate.guards,
                            candidate.dependencies,
                        ),
                    ),
                )
            }
            if (expanded >= maxExpansions) {
                return finish(PlanningResult.Failed(reasons.takeLast(31) + "planning_work_limit", true))
            }
            expanded++
            if (node.id.count { it == '/' } >= maxDepth) {
                reject(node.id, "decomposition_depth")
                // Skipping a rejected node drops the whole candidate, because nothing is pushed
                // back; it still costs one unit of work.
                return@repeat
            }
            val definition = domain.definition(node.call)
            if (definition == null) {
                reject(node.id, "undefined_task:${node.call.key.name}")
                return@repeat
            }
            val effects = projection(candidate, node) ?: return@repeat
            val view = TrackingFacts(facts.project(effects), facts, effects.values.keys)
            when (val resolution = definition.resolve(node.call, view)) {
                is TaskResolution.Primitive -> {
                    val verdict = resolution.spec.planning.evaluate(view)
                    event(PlanningEvent(node.id, null, verdict))
                    // The node is filled in place by id; a blocked verdict drops the candidate and
                    // is kept as a reason or as missing facts.
                    if (verdict == Verdict.Allowed) frontier += candidate.copy(
                        nodes = candidate.nodes.map { if (it.id == node.id) it.copy(primitive = resolution.spec) else it },
                        dependencies = dependencies(candidate, view),
                    ) else excluded(verdict)
                }
                is TaskResolution.Methods -> {
                    resolution.excluded.forEach {
                        event(PlanningEvent(node.id, it.id, it.verdict))
                        excluded(it.verdict)
                    }
                    // Pushing in reverse leaves the first choice on top, so it is explored first.
                    for (method in resolution.choices.asReversed()) {
                        event(PlanningEvent(node.id, method.id, Verdict.Allowed, method.score))
                        frontier += expand(candidate, node, method).copy(
                            dependencies = dependencies(candidate, view),
                        )
                    }
                    if (resolution.choices.isEmpty() && resolution.excluded.isEmpty()) reject(node.id, "no_methods")
                }
            }
            readDependencies += view.dependencies.values
        }
        return PlanningResult.Deferred
    }

    private fun dependencies(candidate: Candidate, view: TrackingFacts): List<FactDependency> =
        (candidate.dependencies + view.dependencies.values).distinct()

    // Walks the after links transitively; `single` requires every referenced id to be present in
    // the candidate.
    private fun ancestors(candidate: Candidate, node: Node): Set<String> = buildSet {
        val pending = ArrayDeque(node.after)
        while (pending.isNotEmpty()) {
            val id = pending.removeFirst()
            if (add(id)) pending += candidate.nodes.single { it.id == id }.after
        }
    }

    // Returns null, and records a rejection, when two predecessors that are not ordered relative
    // to each other write different values to the same key.
    private fun projection(candidate: Candidate, node: Node): Effects? {
        val ancestors = ancestors(candidate, node)
        val nodes = candidate.nodes.filter { it.id in ancestors }.toMutableList()
        val writers = linkedMapOf<FactKey<*>, Pair<String, Any>>()
        val ordered = mutableListOf<Node>()
        // Topological order of the ancestors, so later writers override earlier ones.
        while (nodes.isNotEmpty()) {
            val ready = nodes.first { task -> task.after.none { depends -> nodes.any { it.id == depends } } }
            ordered += ready
            nodes -= ready
        }
        for (predecessor in ordered) {
            for ((key, value) in predecessor.primitive!!.effects.values) {
                val previous = writers[key]
                // Overwriting is allowed only when the earlier writer is an ancestor of this one,
                // since the order then settles which value wins.
                if (previous != null && previous.second != value && previous.first !in ancestors(candidate, predecessor)) {
                    reject(node.id, "conflicting_parallel_effects:${key.name}")
                    return null
                }
                writers[key] = predecessor.id to value
            }
        }
        return writers.entries.fold(Effects.NONE) { acc, (key, value) -> effect(acc, key, value.second) }
    }

    private fun effect(effects: Effects, key: FactKey<*>, value: Any): Effects {
        @Suppress("UNCHECKED_CAST")
        return effects.set(key as FactKey<Any>, value)
    }

    // Example: "root" with method "m" and children a and b (b after a) becomes "root/m/a", which
    // inherits root's after set, and "root/m/b" after "root/m/a". Tasks that waited on "root" now
    // wait on the tail set {"root/m/b"}.
    private fun expand(candidate: Candidate, old: Node, method: MethodChoice): Candidate {
        val prefix = "${old.id}/${method.id}"
        require(!method.id.contains('/') && method.id.isNotBlank())
        val children = method.network.nodes.map {
            Node(
                id = "$prefix/${it.id}",
                call = it.call,
                after = if (it.after.isEmpty()) old.after else it.after.mapTo(linkedSetOf()) { id -> "$prefix/$id" },
            )
        }
        val predecessors = children.flatMapTo(HashSet()) { it.after }
        val tails = children.filter { it.id !in predecessors }.mapTo(linkedSetOf()) { it.id }
        // A method with no children is dropped, and its dependents fall back to the predecessors
        // of the replaced node.
        val nodes = candidate.nodes.flatMap { task ->
            when {
                task.id == old.id -> children
                old.id in task.after -> listOf(
                    task.copy(after = (task.after - old.id) + if (children.isEmpty()) old.after else tails),
                )
                else -> listOf(task)
            }
        }
        return Candidate(nodes, candidate.guards + PlanGuard(prefix, method.maintain), candidate.dependencies)
    }

    private fun excluded(verdict: Verdict) {
        when (verdict) {
            is Verdict.Rejected -> reasons += verdict.reason
            is Verdict.Unknown -> unknown += verdict.facts
            Verdict.Allowed -> Unit
        }
    }

    // Unlike `excluded`, this always counts as a rejection and also emits an event with no method
    // id.
    private fun reject(node: String, reason: String) {
        reasons += reason
        event(PlanningEvent(node, null, Verdict.Rejected(reason)))
    }

    private fun finish(value: PlanningResult): PlanningResult {
        result = value
        return value
    }
}

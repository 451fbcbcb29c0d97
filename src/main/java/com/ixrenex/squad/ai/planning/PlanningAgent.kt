/*
 * Drives one agent's HTN planning and plan execution for one command at a time. command starts a
 * fresh HtnPlanningSession for each new order, and tick advances that session by a bounded amount
 * of work, hands a ready plan to the PlanRuntime, then ticks the runtime. A change in the facts
 * under an installed plan, an awaited fact or a blocked attempt restarts planning through repair.
 * Each outcome is reported to the feedback callback and tracked in status.
 */
package com.ixrenex.squad.ai.planning

import java.util.UUID

class PlanningAgent(
    val agent: AgentId,
    private val domain: HtnDomain,
    val runtime: PlanRuntime,
    private val events: (PlanningEvent) -> Unit = {},
    private val feedback: (PlanningFeedback) -> Unit = {},
) {
    // Construction throws unless the domain matches the agent's level.
    init { require(domain.level == agent.level) }
    private var owner: PlanOwner? = null
    private var root: TaskCall<*>? = null
    private var search: HtnPlanningSession? = null
    // Session that last ended Failed or WaitingForFacts, kept so tick can test whether its inputs
    // changed.
    private var lastAttempt: HtnPlanningSession? = null
    private var installed: HtnPlan? = null
    private var waiting = emptySet<String>()
    // Signatures of the awaited facts when planning stalled; any change triggers a repair.
    private var waitingSignatures = emptyMap<String, Any?>()
    // While true, tick returns before doing any planning or execution.
    private var held = false
    var status: PlanningStatus = PlanningStatus.IDLE
        private set

    fun command(order: UUID, task: TaskCall<*>, facts: FactSnapshot) {
        require(facts.owner == agent)
        val next = PlanOwner(agent, order)
        // For the same order, only a changed root task triggers a repair, and the runtime keeps
        // its plan.
        if (next == owner) {
            if (task != root) {
                root = task
                repair(facts)
            }
            return
        }
        // A new order clears the runtime first, then resets all per-order state before starting a
        // fresh session.
        runtime.clear(facts.now, "new_command")
        owner = next
        root = task
        installed = null
        waiting = emptySet()
        held = false
        lastAttempt = null
        search = HtnPlanningSession(domain, next, task, facts, event = events)
        status = PlanningStatus.PLANNING
    }

    fun repair(facts: FactSnapshot) {
        require(facts.owner == agent)
        val current = owner ?: return
        // Restarts the search from the root with fresh facts; installed and the runtime are left
        // alone, so execution goes on while replanning.
        val task = root!!
        search = HtnPlanningSession(domain, current, task, facts, event = events)
        lastAttempt = null
        waiting = emptySet()
        status = PlanningStatus.PLANNING
    }

    fun tick(facts: FactSnapshot, planningWork: Int = 4, executionWork: Int = 64) {
        require(facts.owner == agent && planningWork >= 0 && executionWork > 0)
        val current = owner ?: return
        if (held) return
        val old = installed
        // Each repair check requires that no search is running, so once one fires the later checks
        // are skipped.
        if (search == null &&
            status in setOf(PlanningStatus.EXECUTING, PlanningStatus.COMPLETED) &&
            old?.inputUnchanged(facts) == false
        ) repair(facts)
        if (search == null && waiting.isNotEmpty() && waiting.any { facts.signatureByName(it) != waitingSignatures[it] }) repair(facts)
        if (search == null && status == PlanningStatus.BLOCKED) {
            lastAttempt?.takeIf { !it.inputUnchanged(facts) }?.let { repair(facts) }
        }
        // A planningWork of 0 skips planning for this tick but still runs execution.
        if (planningWork > 0) {
            when (val result = search?.advance(planningWork)) {
                is PlanningResult.Ready -> if (runtime.install(result.plan, facts)) {
                    installed = result.plan
                    search = null
                    status = PlanningStatus.EXECUTING
                    feedback(PlanningFeedback(current, result))
                } else repair(facts)
                is PlanningResult.Failed -> {
                    lastAttempt = search
                    search = null
                    status = PlanningStatus.BLOCKED
                    feedback(PlanningFeedback(current, result))
                }
                is PlanningResult.WaitingForFacts -> {
                    lastAttempt = search
                    search = null
                    waiting = result.facts
                    waitingSignatures = waiting.associateWith(facts::signatureByName)
                    status = PlanningStatus.WAITING_FOR_FACTS
                    feedback(PlanningFeedback(current, result))
                }
                PlanningResult.Deferred, null -> Unit
            }
        }
        runtime.tick(facts, executionWork)
        // COMPLETED is reached only from EXECUTING, and only once no search or awaited fact
        // remains.
        if (runtime.completed && search == null && waiting.isEmpty() && status == PlanningStatus.EXECUTING) status = PlanningStatus.COMPLETED
    }
    fun hold(now: Long, reason: String) { held = true; runtime.hold(now, reason) }
    fun resume() { held = false; runtime.releaseHold() }
    // With owner cleared, later tick and repair calls return at once until a new command.
    fun cancel(now: Long, reason: String) { runtime.clear(now, reason); owner = null; root = null; installed = null; search = null; lastAttempt = null; waiting = emptySet(); held = false; status = PlanningStatus.IDLE }
}

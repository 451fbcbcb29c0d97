/*
 * Runs an installed HTN plan for one agent, keeping one Entry per task identity with its own
 * ticket, status, action instance and timing. install reconciles a new plan with the current
 * entries, keeping those that still fit, cancelling the rest and creating entries for new tasks.
 * tick then visits a bounded number of entries in rotation, checking dependencies, guards,
 * contracts and resource leases before it starts or polls an action. accept feeds outside updates
 * into the same apply path. Every real status change goes through change, which emits a
 * RuntimeEvent; install must succeed before tick or accept do anything.
 */
package com.ixrenex.squad.ai.planning

import java.util.UUID

public class PlanRuntime(
    private val actions: ActionFactory,
    private val leases: ResourceLeases,
    private val event: (RuntimeEvent) -> Unit = {},
) {
    // Random per runtime, so tickets from another runtime differ in this component even when
    // identity and generation match.
    private val session: UUID = UUID.randomUUID()
    // Raised for each new entry, so a task that is dropped and added again gets a ticket that
    // differs from its old one.
    private var generation: Long = 0
    private var plan: HtnPlan? = null
    private val entries: LinkedHashMap<String, Entry> = linkedMapOf()
    private var held: Boolean = false
    // Kept across ticks so the rotation picks up where the last tick stopped.
    private var cursor: Int = 0
    // tick looks up dependencies here with getValue, which relies on install checking that every
    // dependency names a node in the plan.
    private var byNode: Map<String, Entry> = emptyMap()

    public val reports: Map<String, ExecutionReport> get() = entries.mapValues { it.value.report() }
    // True for an installed plan with no tasks.
    public val completed: Boolean get() = plan != null && entries.values.all { it.status == ExecutionStatus.COMPLETED }
    public fun isLive(ticket: ExecutionTicket): Boolean = entries[ticket.identity]?.let { it.ticket == ticket && it.status !in STOPPED } == true

    // Leases are released for every suspended entry. releaseHold does not resume anything; entries
    // resume on later ticks.
    public fun hold(now: Long, reason: String) {
        held = true
        entries.values.filter { it.status !in STOPPED }.forEach { suspend(it, now, reason, release = true) }
    }

    public fun releaseHold() {
        held = false
    }

    public fun install(next: HtnPlan, facts: FactSnapshot): Boolean {
        require(facts.owner == next.owner.agent) { "Foreign execution context" }
        // A plan built from different inputs is refused before any entry is touched.
        if (!next.inputUnchanged(facts)) return false
        val desired = next.tasks.associateBy { it.spec.identity }
        require(next.tasks.map { it.node }.distinct().size == next.tasks.size) { "Failed requirement." }
        require(next.tasks.all { task -> task.after.all { dependency -> next.tasks.any { it.node == dependency } } }) { "Failed requirement." }
        // Iterates over a copy because entries are removed inside the loop.
        entries.toMap().forEach { (id, entry) ->
            // A changed action is only kept when the running instance accepts the revision in place.
            val replacement = desired[id]
            val actionCompatible = replacement != null && (replacement.spec.action == entry.task.spec.action ||
                (next.owner == entry.ticket.owner && entry.status in ACTIVE && replacement.spec.action.key == entry.task.spec.action.key &&
                    replacement.spec.action.resources == entry.task.spec.action.resources && replacement.spec.action.priority == entry.task.spec.action.priority &&
                    replacement.spec.action.timeoutTicks == entry.task.spec.action.timeoutTicks && entry.instance?.revise(replacement.spec.action, facts.now) == true))
            val compatible = next.owner == entry.ticket.owner && actionCompatible && entry.status !in setOf(ExecutionStatus.FAILED, ExecutionStatus.CANCELLED)
            // Example: a COMPLETED entry whose completion contract now rejects gets stillComplete
            // false and must be reopened to survive.
            val stillComplete = if (entry.status != ExecutionStatus.COMPLETED) true else replacement?.spec?.contract?.completed?.evaluate(facts) == Verdict.Allowed
            val reopened = compatible && !stillComplete && entry.instance?.reopen(facts.now) == true
            if (!compatible || (!stillComplete && !reopened)) {
                cancel(entry, facts.now, "assignment_changed")
                entries.remove(id)
            } else {
                // Reopening clears old evidence, timing and external acceptance so the new run
                // starts fresh.
                if (reopened) {
                    entry.acceptsExternal = false
                    entry.evidence = emptyList()
                    entry.activeTicks = 0
                    entry.lastTick = null
                    entry.change(ExecutionStatus.RUNNING, null)
                }
                // replacement is non-null here because compatible requires it. Once the action
                // changes, outside updates are refused.
                if (replacement.spec.action != entry.task.spec.action) entry.acceptsExternal = false
                entry.task = replacement
            }
        }
        // Kept entries keep their ticket; only new tasks get a new generation.
        next.tasks.forEach { task -> entries.getOrPut(task.spec.identity) { Entry(task, ExecutionTicket(next.owner, task.spec.identity, ++generation, session)) } }
        byNode = entries.values.associateBy { it.task.node }
        plan = next
        return true
    }

    // Also lifts any hold, so a later install and tick run at once.
    public fun clear(now: Long, reason: String) {
        entries.values.forEach { cancel(it, now, reason) }
        entries.clear()
        byNode = emptyMap()
        plan = null
        held = false
    }

    public fun tick(facts: FactSnapshot, work: Int = 64) {
        require(work > 0) { "Failed requirement." }
        val current = plan ?: return
        require(facts.owner == current.owner.agent) { "Foreign execution context" }
        if (held) return
        val tasks = entries.values.toList()
        if (tasks.isEmpty()) return
        // Guards are evaluated once per tick and shared by all visited entries.
        val guards = current.guards.associateWith { it.condition.evaluate(facts) }
        // Round-robin over entries so a limited work budget reaches every task over time.
        repeat(minOf(work, tasks.size)) {
            // Each entry is visited at most once per tick. Example: with 3 tasks and work 2, the
            // first tick visits indexes 0 and 1, the next visits 2 and 0.
            val entry = tasks[Math.floorMod(cursor++, tasks.size)]
            if (entry.status in STOPPED) return@repeat
            val dependencies = entry.task.after.map { byNode.getValue(it) }
            // A failed or cancelled dependency suspends this entry rather than failing it.
            if (dependencies.any { it.status in FAILED }) return@repeat suspend(entry, facts.now, "dependency_failed")
            if (dependencies.any { it.status != ExecutionStatus.COMPLETED }) return@repeat suspend(entry, facts.now, "dependency_pending")
            // Blocking reasons are checked in order: scoped guard, maintain contract, then the
            // precondition, which is checked only before the action starts.
            val blocked = guards.entries.firstOrNull { (guard, verdict) -> entry.task.node.startsWith("${guard.scope}/") && verdict != Verdict.Allowed }?.value
                ?: entry.task.spec.contract.maintain.evaluate(facts).let { if (it == Verdict.Allowed) null else it }
                ?: if (!entry.started) entry.task.spec.contract.precondition.evaluate(facts).let { if (it == Verdict.Allowed) null else it } else null
            if (blocked != null) return@repeat suspend(entry, facts.now, blocked.reason(), release = true)
            // Leases already held are kept while waiting.
            if (!leases.acquire(entry.ticket, entry.task.spec.action.resources, entry.task.spec.action.priority, facts.now)) return@repeat suspend(entry, facts.now, "resource_wait", release = false)
            // Polls at most once per time value, even if tick is called again with the same now.
            if (entry.lastPolledAt == facts.now) return@repeat
            if (entry.status == ExecutionStatus.SUSPENDED && entry.started) entry.instance!!.resume(facts.now)
            // Deferred time does not count towards the active timeout.
            if (entry.status == ExecutionStatus.RUNNING && entry.reason?.startsWith("deferred:") != true) entry.activeTicks += facts.now - (entry.lastTick ?: facts.now)
            entry.lastTick = facts.now
            entry.lastPolledAt = facts.now
            // The timeout is checked before start or tick, so an expired action is not polled
            // again.
            if (entry.activeTicks >= entry.task.spec.action.timeoutTicks) return@repeat fail(entry, facts.now, "active_timeout")
            val update = if (!entry.started) {
                entry.instance = actions.create(entry.ticket, entry.task.spec.action)
                entry.started = true
                entry.instance!!.start(facts.now)
            } else entry.instance!!.tick(facts.now)
            apply(entry, update, facts)
        }
    }

    public fun accept(ticket: ExecutionTicket, update: ActionUpdate, facts: FactSnapshot): Boolean {
        val entry = entries[ticket.identity] ?: return false
        // Only the current ticket of a started, active entry that still accepts outside updates is
        // let through.
        if (entry.ticket != ticket || !entry.acceptsExternal || !entry.started || entry.status !in ACTIVE) return false
        val current = plan ?: return false
        if (held) return false
        require(facts.owner == current.owner.agent) { "Foreign execution context" }
        if (entry.task.spec.contract.maintain.evaluate(facts) != Verdict.Allowed) return false
        if (current.guards.any { guard -> entry.task.node.startsWith("${guard.scope}/") && guard.condition.evaluate(facts) != Verdict.Allowed }) return false
        apply(entry, update, facts)
        return true
    }

    private fun apply(entry: Entry, update: ActionUpdate, facts: FactSnapshot) {
        when (update) {
            ActionUpdate.Running -> entry.change(ExecutionStatus.RUNNING, null)
            is ActionUpdate.Deferred -> entry.change(ExecutionStatus.RUNNING, "deferred:${update.reason}")
            is ActionUpdate.Failed -> fail(entry, facts.now, update.reason)
            is ActionUpdate.Completed -> if (update.evidence.isEmpty() || update.evidence.any { it.observedAt > facts.now }) fail(entry, facts.now, "invalid_completion_evidence") else {
                val verdict = entry.task.spec.contract.completed.evaluate(facts)
                // The runtime's own completion contract must also agree. If it does not, the entry
                // is suspended and resumed on a later tick.
                if (verdict != Verdict.Allowed) suspend(entry, facts.now, "unconfirmed_completion:${verdict.reason()}", release = true)
                else {
                    entry.evidence = update.evidence.toList()
                    leases.release(entry.ticket)
                    entry.change(ExecutionStatus.COMPLETED, null)
                }
            }
        }
    }

    // The instance is told only when it is started and RUNNING, and lastTick is reset so suspended
    // time is not counted.
    private fun suspend(entry: Entry, now: Long, reason: String, release: Boolean = true) {
        if (entry.started && entry.status == ExecutionStatus.RUNNING) entry.instance!!.suspend(now, reason)
        if (release) leases.release(entry.ticket)
        entry.lastTick = null
        entry.change(ExecutionStatus.SUSPENDED, reason)
    }
    // Leases are released even if the action never started.
    private fun fail(entry: Entry, now: Long, reason: String) { if (entry.started) entry.instance!!.cancel(now, reason); leases.release(entry.ticket); entry.change(ExecutionStatus.FAILED, reason) }
    // An instance that already stopped is not cancelled again, but a started instance is always
    // disposed.
    private fun cancel(entry: Entry, now: Long, reason: String) { if (entry.started && entry.status !in STOPPED) entry.instance!!.cancel(now, reason); if (entry.started) entry.instance!!.dispose(now, reason); leases.release(entry.ticket); entry.change(ExecutionStatus.CANCELLED, reason) }
    // Makes no change and emits no event when both status and reason are unchanged.
    private fun Entry.change(status: ExecutionStatus, reason: String?) { if (this.status == status && this.reason == reason) return; this.status = status; this.reason = reason; event(RuntimeEvent(report())) }
    // Unknown facts are sorted so the same set always gives the same reason string.
    private fun Verdict.reason(): String = when (this) { Verdict.Allowed -> "allowed"; is Verdict.Rejected -> reason; is Verdict.Unknown -> "unknown:${facts.sorted().joinToString(",")}" }

    // Per-task state. task can be replaced by install, but the ticket is fixed for the life of the
    // entry.
    private class Entry(var task: PlannedTask, val ticket: ExecutionTicket) {
        var status: ExecutionStatus = ExecutionStatus.PENDING
        var reason: String? = null
        var instance: ActionExecution? = null
        var started: Boolean = false
        /**
         * Cleared after a reopen or an action change, after which accept refuses updates.
         */
        var acceptsExternal: Boolean = true
        var evidence: List<ActionEvidence> = emptyList()
        /**
         * Time counted while RUNNING and not deferred, compared with timeoutTicks.
         */
        var activeTicks: Long = 0
        var lastTick: Long? = null
        var lastPolledAt: Long? = null
        fun report(): ExecutionReport = ExecutionReport(ticket, status, reason, evidence, activeTicks)
    }

    private companion object {
        /**
         * Entries in these states are skipped by tick and hold.
         */
        val STOPPED: Set<ExecutionStatus> = setOf(ExecutionStatus.COMPLETED, ExecutionStatus.FAILED, ExecutionStatus.CANCELLED)
        /**
         * Dependency states that suspend dependents with dependency_failed.
         */
        val FAILED: Set<ExecutionStatus> = setOf(ExecutionStatus.FAILED, ExecutionStatus.CANCELLED)
        /**
         * States in which an entry may take outside updates or revise its action in place.
         */
        val ACTIVE: Set<ExecutionStatus> = setOf(ExecutionStatus.RUNNING, ExecutionStatus.SUSPENDED)
    }
}

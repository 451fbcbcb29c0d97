/*
 * Tracks delegated assignments, with at most one current assignment per child agent, indexed by
 * child, by parent execution and by the parent's plan owner. Each change stores a new immutable
 * copy of the view and emits an event. Revocation cascades through the owner index, and only
 * revoked views can be forgotten.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.ExecutionTicket
import com.ixrenex.squad.ai.planning.PlanOwner
import com.ixrenex.squad.ai.planning.TaskCall
import java.util.UUID

class AssignmentLedger(private val live: (ExecutionTicket) -> Boolean, private val authorized: (AgentId, AgentId) -> Boolean, private val event: (AssignmentEvent) -> Unit = {}) {
    // Revoked views stay here until forget. Every id in byChild always exists here, so getValue in
    // delegate cannot miss.
    private val assignments = LinkedHashMap<UUID, AssignmentView>()
    private val byChild = HashMap<AgentId, UUID>()
    private val byParent = HashMap<ExecutionTicket, MutableSet<UUID>>()
    // Groups parent executions that have unrevoked assignments by owner; revoke walks this index
    // to cascade.
    private val byOwner = HashMap<PlanOwner, MutableSet<ExecutionTicket>>()
    // Report, revise and hold still treat a continuous assignment in SUCCEEDED as open.
    private val terminal = setOf(AssignmentStatus.SUCCEEDED, AssignmentStatus.FAILED, AssignmentStatus.REVOKED)

    fun delegate(parent: ExecutionTicket, child: AgentId, task: TaskCall<*>, now: Long, continuous: Boolean = false): DelegationResult {
        if (!live(parent)) return DelegationResult.Rejected("parent_execution_expired")
        // The child must be exactly one level below the parent; for example, parent ordinal 1
        // allows only ordinal 2.
        if (child.level.ordinal != parent.owner.agent.level.ordinal + 1) return DelegationResult.Rejected("invalid_hierarchy_edge")
        if (!authorized(parent.owner.agent, child)) return DelegationResult.Rejected("no_command_authority")
        val existing = byChild[child]?.let(assignments::getValue)
        // Repeating the same parent, task and mode returns the existing view, even if it has
        // finished.
        if (existing != null && existing.ticket.parent == parent && existing.task == task && existing.continuous == continuous && existing.status != AssignmentStatus.REVOKED) return DelegationResult.Assigned(existing)
        // Another parent's claim blocks only while it is unrevoked and that parent is live and
        // authorized; otherwise it is revoked and replaced.
        if (existing != null && existing.ticket.parent != parent && existing.status != AssignmentStatus.REVOKED && live(existing.ticket.parent) && authorized(existing.ticket.parent.owner.agent, child)) return DelegationResult.Rejected("child_already_assigned")
        existing?.let { revoke(it.ticket, now, "assignment_replaced") }
        val view = AssignmentView(AssignmentTicket(UUID.randomUUID(), parent, child), task, now, AssignmentStatus.OFFERED, null, continuous = continuous)
        assignments[view.ticket.id] = view; byChild[child] = view.ticket.id; byParent.getOrPut(parent) { linkedSetOf() }.add(view.ticket.id); byOwner.getOrPut(parent.owner) { linkedSetOf() }.add(parent)
        event(AssignmentEvent(view, "assigned", now))
        return DelegationResult.Assigned(view)
    }

    fun report(report: ChildReport, now: Long): Boolean {
        val current = assignments[report.ticket.id] ?: return false
        // Rejects stale or inconsistent reports. These include a wrong revision, a sequence that
        // does not rise (after 4 only 5 or more is accepted; the first needs 0 or more), and an
        // observedAt before revisedAt, the last report or the issue time, or after now. Also
        // rejected are OFFERED or REVOKED status, evidence newer than the report, and SUCCEEDED
        // without evidence.
        if (current.ticket != report.ticket || report.revision != current.revision || (current.status in terminal && !(current.continuous && current.status == AssignmentStatus.SUCCEEDED)) || !live(current.ticket.parent) || report.sequence <= (current.report?.sequence ?: -1L) || report.observedAt < current.revisedAt || report.observedAt > now || report.observedAt < (current.report?.observedAt ?: current.issuedAt) || report.status !in setOf(AssignmentStatus.ACTIVE, AssignmentStatus.WAITING, AssignmentStatus.SUCCEEDED, AssignmentStatus.FAILED) || report.evidence.any { it.observedAt > report.observedAt } || (report.status == AssignmentStatus.SUCCEEDED && report.evidence.isEmpty())) return false
        val next = current.copy(status = report.status, report = report.copy(evidence = report.evidence.toList()))
        assignments[current.ticket.id] = next
        event(AssignmentEvent(next, "child_report", now))
        return true
    }

    // Matches the whole ticket, so the same id with another parent or child yields null.
    fun view(ticket: AssignmentTicket): AssignmentView? = assignments[ticket.id]?.takeIf { it.ticket == ticket }

    fun revise(ticket: AssignmentTicket, task: TaskCall<*>, now: Long): Boolean {
        val current = view(ticket) ?: return false
        // && binds before ||, so a finished non-continuous view, a dead parent or a changed task
        // key each cause a refusal.
        if (current.status in terminal && !(current.continuous && current.status == AssignmentStatus.SUCCEEDED) || !live(ticket.parent) || current.task.key != task.key) return false
        require(now >= current.issuedAt)
        if (current.task == task) return true
        // The new revision makes reports against older revisions fail, and revisedAt becomes their
        // earliest allowed observedAt.
        val next = current.copy(task = task, status = AssignmentStatus.OFFERED, report = null, revision = current.revision + 1L, revisedAt = now)
        assignments[ticket.id] = next
        event(AssignmentEvent(next, "assignment_revised", now))
        return true
    }

    fun hold(ticket: AssignmentTicket, now: Long, reason: String?): Boolean {
        val current = view(ticket) ?: return false
        if (current.status in terminal && !(current.continuous && current.status == AssignmentStatus.SUCCEEDED) || !live(ticket.parent)) return false
        require(now >= current.issuedAt)
        // A null reason means resumed; an unchanged reason succeeds without an event.
        if (current.holdReason == reason) return true
        val next = current.copy(holdReason = reason)
        assignments[ticket.id] = next
        event(AssignmentEvent(next, if (reason == null) "parent_resumed" else "parent_held", now))
        return true
    }

    fun revoke(ticket: AssignmentTicket, now: Long, reason: String): Boolean {
        val current = assignments[ticket.id]?.takeIf { it.ticket == ticket } ?: return false
        if (current.status == AssignmentStatus.REVOKED) return false
        require(now >= current.issuedAt)
        // Cascades by cancelling each parent execution indexed under ticket.owner; the list copy
        // lets revoke edit the set meanwhile.
        byOwner[ticket.owner]?.toList()?.forEach { cancel(it, now, reason) }
        val next = current.copy(status = AssignmentStatus.REVOKED)
        // The two-argument remove keeps the child slot if it already points at another assignment.
        assignments[ticket.id] = next; byChild.remove(ticket.child, ticket.id)
        byParent[ticket.parent]?.let { it.remove(ticket.id); if (it.isEmpty()) { byParent.remove(ticket.parent); byOwner[ticket.parent.owner]?.let { owners -> owners.remove(ticket.parent); if (owners.isEmpty()) byOwner.remove(ticket.parent.owner) } } }
        event(AssignmentEvent(next, reason, now))
        return true
    }

    // Iterates a copy because each revoke removes ids from this set.
    fun cancel(parent: ExecutionTicket, now: Long, reason: String) { byParent[parent]?.toList()?.forEach { assignments[it]?.let { view -> revoke(view.ticket, now, reason) } } }
    fun forget(ticket: AssignmentTicket): Boolean {
        val current = view(ticket) ?: return false
        // revoke already cleared the indexes, so only the main map entry is left.
        if (current.status != AssignmentStatus.REVOKED) return false
        assignments.remove(ticket.id)
        return true
    }
}

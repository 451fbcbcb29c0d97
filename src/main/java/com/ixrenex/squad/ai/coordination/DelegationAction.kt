/*
 * Runs a planner action that hands a task to a child agent through an AssignmentLedger and reports
 * progress by reading the assignment's status back from the ledger. start asks the ledger to
 * delegate, and on acceptance keeps the returned ticket, which tick, revise, suspend, resume,
 * cancel and dispose then pass to the ledger. If delegation was rejected, no ticket exists, so
 * lifecycle calls do nothing and tick reports failure.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.ExecutionTicket

class DelegationAction(
    private val parent: ExecutionTicket,
    private var task: DelegationTask,
    private val ledger: AssignmentLedger
) : ActionExecution {
    /**
     * Set only when the ledger accepts the delegation; while null, hold and revoke calls are
     * skipped.
     */
    private var assignment: AssignmentTicket? = null

    override fun start(now: Long): ActionUpdate =
        when (val result = ledger.delegate(parent, task.child, task.task, now, task.continuous)) {
            is DelegationResult.Assigned -> {
                assignment = result.assignment.ticket
                update()
            }
            is DelegationResult.Rejected -> ActionUpdate.Failed(result.reason)
        }

    override fun tick(now: Long): ActionUpdate = update()

    /**
     * A replacement is accepted only for the same child and continuous flag, and only once an
     * assignment exists; the stored task changes only after the ledger accepts the revision, so a
     * refused revision keeps the old task.
     */
    override fun revise(spec: ActionSpec<*>, now: Long): Boolean {
        if (spec.key != KEY) return false
        val replacement = spec.parameters as? DelegationTask ?: return false
        if (
            replacement.child != task.child ||
            replacement.continuous != task.continuous
        ) return false
        val ticket = assignment ?: return false
        if (!ledger.revise(ticket, replacement.task, now)) return false
        task = replacement
        return true
    }

    override fun suspend(now: Long, reason: String) {
        assignment?.let { ledger.hold(it, now, reason) }
    }

    override fun resume(now: Long) {
        // Resume calls hold with a null reason, where suspend passes the caller's reason.
        assignment?.let { ledger.hold(it, now, null) }
    }

    override fun cancel(now: Long, reason: String) {
        assignment?.let { ledger.revoke(it, now, reason) }
    }

    override fun dispose(now: Long, reason: String) {
        assignment?.let { ledger.revoke(it, now, reason) }
    }

    /**
     * Maps ledger status to a planner update. A SUCCEEDED continuous task stays Running, so it
     * never completes by itself; a non-continuous one completes with the report's evidence, which
     * assumes the ledger attached a report. A missing view fails the action.
     */
    private fun update(): ActionUpdate {
        val ticket = assignment ?: return ActionUpdate.Failed("assignment_missing")
        val view = ledger.view(ticket) ?: return ActionUpdate.Failed("assignment_missing")
        return when (view.status) {
            AssignmentStatus.OFFERED, AssignmentStatus.ACTIVE -> ActionUpdate.Running
            AssignmentStatus.SUCCEEDED ->
                if (task.continuous) ActionUpdate.Running
                else ActionUpdate.Completed(view.report!!.evidence)
            AssignmentStatus.WAITING ->
                ActionUpdate.Deferred(view.report?.reason ?: "child_waiting")
            AssignmentStatus.FAILED ->
                ActionUpdate.Failed(view.report?.reason ?: "child_failed")
            AssignmentStatus.REVOKED -> ActionUpdate.Failed("assignment_revoked")
        }
    }

    companion object {
        val KEY = ActionKey("delegate", DelegationTask::class.java)
    }
}

/*
 * Tests two coordination pieces. AssignmentLedgerTest drives an AssignmentLedger built from three
 * lambdas (whether a parent execution is live, whether a parent may command a child, and an event
 * sink) and checks delegation, report validation, task revision, continuous assignments and
 * cascading revocation through ledger views and the recorded event reasons. OperationRegistryTest
 * drives an OperationRegistry whose alliance and order rules are lambdas, and checks how command
 * batches start, reinforce or join operations, when arrival reports count, and how detach, finish
 * and forget end operations. Tests add to the dead and denied sets mid-test to flip the ledger's
 * answers.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.coordination.AssignmentStatus.ACTIVE
import com.ixrenex.squad.ai.coordination.AssignmentStatus.FAILED
import com.ixrenex.squad.ai.coordination.AssignmentStatus.OFFERED
import com.ixrenex.squad.ai.coordination.AssignmentStatus.REVOKED
import com.ixrenex.squad.ai.coordination.AssignmentStatus.SUCCEEDED
import com.ixrenex.squad.ai.coordination.AssignmentStatus.WAITING
import com.ixrenex.squad.ai.planning.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.UUID

class AssignmentLedgerTest {
    private val dead = mutableSetOf<ExecutionTicket>()
    private val denied = mutableSetOf<AgentId>()
    private val events = mutableListOf<AssignmentEvent>()
    /**
     * The lambdas read the sets above, so adding to them changes the ledger's answers without
     * rebuilding it: a ticket in dead is an expired parent, a child in denied lacks command
     * authority.
     */
    private val ledger = AssignmentLedger({ it !in dead }, { _, child -> child !in denied }, { events += it })

    private val squad = AgentId(AgentLevel.SQUAD, UUID(2, 2))
    private val team = AgentId(AgentLevel.TEAM, UUID(3, 3))
    /**
     * An OPERATION-level parent may delegate to the SQUAD agent; delegating to the TEAM agent is
     * refused as invalid_hierarchy_edge below.
     */
    private val parent = execution(AgentId(AgentLevel.OPERATION, UUID(1, 1)), UUID(1, 0))
    private val ORDER = TaskKey("squad.execute", String::class.java)
    private val hold = ORDER.call("hold")

    /**
     * All tickets share identity "child", version 1 and UUID(9, 9); only the owner's agent and
     * order differ, as rival and parent do.
     */
    private fun execution(agent: AgentId, order: UUID) = ExecutionTicket(PlanOwner(agent, order), "child", 1, UUID(9, 9))
    /**
     * The cast fails the test whenever delegation is rejected.
     */
    private fun assign(from: ExecutionTicket = parent, child: AgentId = squad) =
        (ledger.delegate(from, child, hold, 10) as DelegationResult.Assigned).assignment.ticket
    /**
     * start(10) issues the delegation, so the ledger's first event carries this action's
     * assignment.
     */
    private fun action(continuous: Boolean = false) =
        DelegationAction(parent, DelegationTask(squad, hold, continuous), ledger).also { it.start(10) }
    /**
     * Valid only after something has been assigned, since it reads the first event.
     */
    private fun ticket() = events.first().assignment.ticket
    private fun seen(at: Long) = listOf(ActionEvidence("arrived", at))
    /**
     * now defaults to the report time, so a report lies in the future only when a test passes a
     * smaller now.
     */
    private fun report(ticket: AssignmentTicket, seq: Long, at: Long, status: AssignmentStatus,
                       evidence: List<ActionEvidence> = emptyList(), revision: Long = 0, now: Long = at) =
        ledger.report(ChildReport(ticket, seq, at, status, evidence, revision = revision), now)

    @Test
    fun `a delegation action hands out an assignment, follows the child's reports and closes it`() {
        val action = action()
        assertEquals(OFFERED, ledger.view(ticket())!!.status)
        assertTrue(report(ticket(), 0, 11, ACTIVE))
        assertEquals(ActionUpdate.Running, action.tick(11))
        assertTrue(report(ticket(), 1, 12, SUCCEEDED, seen(12)))
        assertEquals(ActionUpdate.Completed(seen(12)), action.tick(12))

        // Disposing the action revokes its assignment, and its reason becomes the last event.
        action.dispose(13, "plan_done")

        assertEquals(REVOKED, ledger.view(ticket())!!.status)
        // Each accepted report records one child_report event.
        assertEquals(listOf("assigned", "child_report", "child_report", "plan_done"), events.map { it.reason })
    }

    @Test
    fun `a delegation is refused for a wrong level, without authority or for an expired parent`() {
        assertEquals(DelegationResult.Rejected("invalid_hierarchy_edge"), ledger.delegate(parent, team, hold, 10))
        denied += squad
        // Authority is checked when the action starts, which returns Failed instead of throwing.
        assertEquals(ActionUpdate.Failed("no_command_authority"), DelegationAction(parent, DelegationTask(squad, hold), ledger).start(10))
        dead += parent
        assertEquals(DelegationResult.Rejected("parent_execution_expired"), ledger.delegate(parent, squad, hold, 10))
        // None of the refusals recorded an event.
        assertTrue(events.isEmpty())
    }

    @Test
    fun `a child held by a live parent is refused to others and taken over once that parent expires`() {
        val rival = execution(parent.owner.agent, UUID(1, 5))
        val first = assign(rival)
        // Delegating again from the same live parent returns the same ticket instead of a new
        // assignment.
        assertEquals(first, assign(rival))
        // Another parent is refused while rival's execution is live.
        assertEquals(DelegationResult.Rejected("child_already_assigned"), ledger.delegate(parent, squad, hold, 10))

        // Once rival counts as expired, parent takes the child over and the old assignment is
        // revoked as assignment_replaced.
        dead += rival
        val second = assign(parent)

        assertEquals(REVOKED, ledger.view(first)!!.status)
        assertEquals(OFFERED, ledger.view(second)!!.status)
        assertEquals(listOf("assigned", "assignment_replaced", "assigned"), events.map { it.reason })
    }

    @Test
    fun `the ledger rejects stale, out-of-order and unproven child reports`() {
        val ticket = assign()
        // Sequence 3 at time 20 sets the bar: later reports need a higher sequence and must not be
        // older.
        assertTrue(report(ticket, 3, 20, ACTIVE))

        assertFalse(report(ticket, 3, 21, ACTIVE)) // repeated sequence
        assertFalse(report(ticket, 4, 19, ACTIVE)) // older than the last report
        // now 25 is before the report time 30.
        assertFalse(report(ticket, 4, 30, ACTIVE, now = 25)) // from the future
        assertFalse(report(ticket, 4, 21, SUCCEEDED)) // success without evidence
        // The evidence at 22 is later than the report at 21.
        assertFalse(report(ticket, 4, 21, SUCCEEDED, seen(22))) // evidence after the report
        // REVOKED is refused as a child's report status.
        assertFalse(report(ticket, 4, 21, REVOKED))
        // Revision 1 does not exist yet; reports must carry the current revision, 0.
        assertFalse(report(ticket, 4, 21, ACTIVE, revision = 1))
        // An unknown assignment id is refused.
        assertFalse(report(ticket.copy(id = UUID(7, 7)), 4, 21, ACTIVE))

        // Sequence 4 is still free because every attempt above was refused.
        assertTrue(report(ticket, 4, 21, FAILED))
        assertFalse(report(ticket, 5, 22, ACTIVE)) // failed is final
        // Three events: assigned, the ACTIVE report and the FAILED report.
        assertEquals(3, events.size)
    }

    @Test
    fun `revising the task through the action bumps the revision so reports on the old task are refused`() {
        val action = action()
        assertTrue(report(ticket(), 0, 11, ACTIVE))
        val moved = DelegationTask(squad, ORDER.call("advance"))

        // A revision must keep the same child, so moving the task to team is refused.
        assertFalse(action.revise(ActionSpec(DelegationAction.KEY, moved.copy(child = team)), 12))
        assertTrue(action.revise(ActionSpec(DelegationAction.KEY, moved), 12))

        val view = ledger.view(ticket())!!
        // The revision goes from 0 to 1 and the assignment is offered again with the new task.
        assertEquals(Triple(1L, OFFERED, moved.task), Triple(view.revision, view.status, view.task))
        assertFalse(report(ticket(), 1, 13, ACTIVE, revision = 0))
        // Time 11 is before the revision made at 12.
        assertFalse(report(ticket(), 1, 11, ACTIVE, revision = 1, now = 13)) // before the revision
        // Sequence 0 is accepted again, so sequences restart with each revision.
        assertTrue(report(ticket(), 0, 13, ACTIVE, revision = 1))
    }

    @Test
    fun `a continuous assignment keeps running after success while a one-shot one is closed`() {
        val keep = action(continuous = true)
        assertTrue(report(ticket(), 0, 11, SUCCEEDED, seen(11)))
        // A continuous assignment keeps running after SUCCEEDED.
        assertEquals(ActionUpdate.Running, keep.tick(11))
        assertTrue(report(ticket(), 1, 12, WAITING))
        // A WAITING report surfaces as a deferral with reason child_waiting.
        assertEquals(ActionUpdate.Deferred("child_waiting"), keep.tick(12))

        // A second squad id, because squad is still held by the continuous assignment.
        val once = assign(child = AgentId(AgentLevel.SQUAD, UUID(2, 3)))
        assertTrue(report(once, 0, 11, SUCCEEDED, seen(11)))
        // After a one-shot success no further report is accepted.
        assertFalse(report(once, 1, 12, ACTIVE))
    }

    @Test
    fun `revoking an assignment revokes what the child's own executions delegated`() {
        val squadOrder = assign()
        // The team assignment's parent execution carries the squad assignment's owner, which links
        // it into the revocation cascade.
        val teamOrder = assign(ExecutionTicket(squadOrder.owner, "team", 1, UUID(9, 9)), team)

        assertTrue(ledger.revoke(squadOrder, 20, "called_off"))

        assertEquals(REVOKED, ledger.view(teamOrder)!!.status)
        // After the two assigned events, one called_off event per revoked assignment.
        assertEquals(listOf("called_off", "called_off"), events.drop(2).map { it.reason })
        // Revoking an already revoked assignment returns false.
        assertFalse(ledger.revoke(squadOrder, 21, "again"))
        // forget drops the entry entirely, so view returns null.
        assertTrue(ledger.forget(teamOrder))
        assertNull(ledger.view(teamOrder))
    }
}

class OperationRegistryTest {
    /**
     * Factions are allied when equal or when neither is red; BARRAGE is allowed only for SUPPORT
     * squads.
     */
    private val registry = OperationRegistry(
        allied = { a, b -> a == b || a != "red" && b != "red" },
        allowed = { squad, order -> order != TacticalOrder.BARRAGE || squad.role == ParticipantRole.SUPPORT },
    )
    private val principal = UUID(5, 5)
    /**
     * The arrival at x 11 below lies outside this area centred at (0, 64, 0).
     */
    private val entry = EntryArea(Point3(0.0, 64.0, 0.0), 10.0, 3.0)
    private var batches = 0L

    private fun id(n: Long) = UUID(0, n)
    private fun squad(n: Long, faction: String = "blue", role: ParticipantRole = ParticipantRole.GROUND, dimension: String = "overworld") =
        SquadParticipant(id(n), principal, faction, dimension, orderVersion = 1, role = role)
    /**
     * Each command gets a new batch id from the counter unless a test reuses one to get
     * duplicate_command.
     */
    private fun command(vararg squads: SquadParticipant, order: TacticalOrder = TacticalOrder.ATTACK, batch: UUID = UUID(1, ++batches), at: Long = 0) =
        registry.command(CommandBatch(batch, principal, order, ObjectiveKey.Area("overworld", 0, 64, 0), squads.toList(), at, entry))
    private fun start(vararg squads: SquadParticipant) = (command(*squads) as OperationCommandResult.Started).operation.id
    /**
     * The defaults make a fresh, safe report: observed at 5, judged at 8, 5 blocks horizontally
     * from the centre (3 and 4), with version 1 matching the squads' orderVersion.
     */
    private fun arrive(n: Long, operation: UUID, now: Long = 8, observedAt: Long = 5, at: Point3 = Point3(3.0, 65.0, 4.0),
                       version: Long = 1, safe: Boolean = true) =
        registry.arrive(ArrivalReport(id(n), version, operation, observedAt, at, safe, true), now)

    @Test
    fun `squads start an operation that a later squad joins on arrival, a support squad at once`() {
        val operation = start(squad(1), squad(2))
        assertEquals(operation, registry.operationOf(id(2))!!.id)

        // A squad commanded onto a running operation's objective reinforces it: committed and
        // listed as reinforcing, but not a member until it arrives.
        assertEquals(operation, (command(squad(3)) as OperationCommandResult.Reinforcement).pending.operation)
        assertNull(registry.operationOf(id(3)))
        assertEquals(operation, registry.committedTo(id(3))!!.id)
        assertEquals(setOf(id(3)), registry.reinforcing(operation))

        assertTrue(arrive(3, operation))
        assertEquals(setOf(id(1), id(2), id(3)), registry.operationOf(id(3))!!.members.keys)
        assertNull(registry.pending(id(3)))
        // A SUPPORT squad joins at once, into the support map rather than the members.
        val support = (command(squad(4, role = ParticipantRole.SUPPORT)) as OperationCommandResult.Joined).operation
        assertEquals(operation to setOf(id(4)), support.id to support.support.keys)
    }

    @Test
    fun `the registry refuses invalid commands with the reason`() {
        start(squad(1))
        fun refused(result: OperationCommandResult) = (result as OperationCommandResult.Rejected).reason

        // Both an empty selection and a squad chosen twice are invalid_selection.
        assertEquals("invalid_selection", refused(command()))
        assertEquals("invalid_selection", refused(command(squad(2), squad(2))))
        // Batch UUID(1, 1) was already used by the start above.
        assertEquals("duplicate_command", refused(command(squad(2), batch = UUID(1, 1))))
        assertEquals("wrong_dimension", refused(command(squad(2, dimension = "nether"))))
        assertEquals("no_command_authority", refused(command(squad(2).copy(principal = UUID(6, 6)))))
        assertEquals("unsupported_order", refused(command(squad(2), order = TacticalOrder.BARRAGE)))
        assertEquals("incompatible_factions", refused(command(squad(2), squad(3, faction = "red"))))
        // None of the refused commands left squad 2 committed.
        assertNull(registry.committedTo(id(2)))
    }

    @Test
    fun `an arrival counts only when fresh, in the entry area, safe and for the pending order`() {
        val operation = start(squad(1))
        // The pending order is given at tick 4, so observations before it are refused.
        command(squad(2), at = 4)

        // Age is 16 minus 5, which is 11 and over the freshness of 10; with observedAt 6 below the
        // age is 10 and passes.
        assertFalse(arrive(2, operation, now = 16)) // older than the freshness of 10
        assertFalse(arrive(2, operation, observedAt = 3)) // before the command
        assertFalse(arrive(2, operation, observedAt = 9)) // after now
        assertFalse(arrive(2, operation, at = Point3(11.0, 64.0, 0.0)))
        assertFalse(arrive(2, operation, version = 2))
        assertFalse(arrive(2, operation, safe = false))
        // Squad 7 has no pending order.
        assertFalse(arrive(7, operation))

        assertTrue(arrive(2, operation, now = 16, observedAt = 6))
    }

    @Test
    fun `the last member leaving cancels an operation and lets its pending squads go, so re-commanding a lone squad starts a new one`() {
        val first = start(squad(1))
        // Re-commanding the same lone squad cancels its first operation.
        val second = start(squad(1))

        assertEquals(OperationStatus.CANCELLED, registry.operation(first)!!.status)
        assertEquals(second, registry.operationOf(id(1))!!.id)
        command(squad(2))
        // Squad 1 is the last member, so detaching it cancels the operation and releases pending
        // squad 2.
        registry.detach(id(1))
        assertEquals(OperationStatus.CANCELLED, registry.operation(second)!!.status)
        assertNull(registry.committedTo(id(2)))
    }

    @Test
    fun `finishing keeps the first end, frees members and pending squads, and only then allows forgetting`() {
        val operation = start(squad(1))
        command(squad(2))
        // forget refuses while the operation is still running.
        assertFalse(registry.forget(operation))

        registry.finish(operation, OperationStatus.COMPLETED)
        // The second finish is ignored, so the first end status stays.
        registry.finish(operation, OperationStatus.CANCELLED)

        assertEquals(OperationStatus.COMPLETED, registry.operation(operation)!!.status)
        assertNull(registry.operationOf(id(1)))
        assertNull(registry.pending(id(2)))
        assertTrue(registry.forget(operation))
        assertNull(registry.operation(operation))
    }
}

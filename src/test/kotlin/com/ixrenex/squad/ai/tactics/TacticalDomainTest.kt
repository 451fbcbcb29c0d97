/*
 * Exercises the tactical HTN domain and the per-member duty rules. TacticalDomainTest builds an
 * HtnPlanningSession for one agent level from a fact snapshot and advances it with a limit of
 * 10_000. It then reads the resulting plan's delegated tasks, identities and resources, along with
 * the planning events the session logged. MemberDutiesTest calls MemberDuties.choose directly with
 * one set of attack inputs that each test varies. It checks the ruled duty, its utility
 * evaluation, and how a held duty resists change across time and health thresholds.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.planning.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.UUID

/**
 * Top-level, so both test classes start from the same point at height 64.
 */
private val here = Point3(0.0, 64.0, 0.0)

class TacticalDomainTest {
    // Fixed UUIDs keep ids and plan node names the same between runs; npc(n) varies only the low
    // half.
    private val squad = AgentId(AgentLevel.SQUAD, UUID(1, 0))
    private val team = AgentId(AgentLevel.TEAM, UUID(2, 0))
    private fun npc(n: Long) = AgentId(AgentLevel.NPC, UUID(3, n))
    private val enemy = Point3(0.0, 64.0, 40.0)
    // a mover on legs also needs cover, so a team of two of them rushes in pairs
    private fun mover(n: Long, legs: Boolean = false, ordered: Boolean = false) =
        PositionIntent(npc(n), CombatDuty.MOVE, here, Point3(0.0, 64.0, 20.0), enemy, legs = legs, ordered = ordered, requireCover = legs)
    // In contact and under incoming fire, not attacking, with half the squad lost. The withdrawal
    // test and the locked-strategy test both plan from this.
    private val losing = CombatSituation(contact = true, offensive = false, higherEnemy = false, incoming = true,
        readyFraction = 1.0, lossFraction = 0.5, continuation = false)
    // Every session in one test logs here, so a test that plans twice reads the last event of a
    // method.
    private val events = mutableListOf<PlanningEvent>()

    // Starts from an empty snapshot for the agent at time 0 and applies the caller's observations
    // before planning. The owner's UUID is fixed.
    private fun plan(agent: AgentId, root: TaskCall<*>, facts: FactSnapshot.() -> FactSnapshot = { this }) =
        HtnPlanningSession(TacticalDomain.at(agent.level), PlanOwner(agent, UUID(9, 9)), root,
            FactSnapshot(agent, 0).facts(), event = { events += it }).advance(10_000)
    // Casts the result, so a plan still waiting for facts fails the test with a
    // ClassCastException.
    private fun ready(agent: AgentId, root: TaskCall<*>, facts: FactSnapshot.() -> FactSnapshot = { this }) =
        (plan(agent, root, facts) as PlanningResult.Ready).plan
    private fun HtnPlan.delegated() = tasks.map { it.spec.action.parameters as DelegationTask }
    private fun HtnPlan.members() = (delegated().single().task.parameters as TeamMission).members
    // Holds one team under the squad, so members() sees exactly that team's mission.
    private fun squadCall(vararg members: PositionIntent) = TacticalDomain.SQUAD.call(SquadMission(squad, listOf(TeamMission(team, members.toList()))))

    @Test
    fun `a squad taking heavy losses under fire withdraws its members away from the enemy`() {
        val plan = ready(squad, squadCall(mover(1), mover(2, ordered = true))) { observe(TacticalFacts.SITUATION, losing) }

        assertTrue(plan.tasks.single().node.startsWith("root/withdraw/0/frontal/"))
        // hold is still scored, at 0.9, even though withdraw is the method that gets planned.
        assertEquals(0.9, events.single { it.method == "hold" }.score!!.value, 1e-9)
        // The team is given the task continuously, and command over the team is the resource held.
        assertEquals(DelegationTask(team, plan.delegated().single().task, continuous = true), plan.delegated().single())
        assertEquals(setOf(ResourceKey(team, "command")), plan.tasks.single().spec.action.resources)
        val (withdrawing, ordered) = plan.members()
        // The unordered mover is sent to z -48, on the far side of its start from the enemy at z
        // 40. The ordered one keeps its intent unchanged.
        assertEquals(CombatDuty.MOVE to Point3(0.0, 64.0, -48.0), withdrawing.duty to withdrawing.anchor)
        assertEquals(mover(2, ordered = true), ordered)
    }

    @Test
    fun `a locked incumbent strategy keeps out a better one, and holding turns moves into fire`() {
        val plan = ready(squad, squadCall(mover(1, legs = true))) {
            observe(TacticalFacts.SITUATION, losing).observe(TacticalFacts.MANNER, CombatStrategy.HOLD).observe(TacticalFacts.MANNER_LOCK, true)
        }

        // HOLD is the incumbent and is locked, so withdraw is refused despite the losses.
        assertEquals(Verdict.Rejected("incumbent_minimum"), events.single { it.method == "withdraw" }.verdict)
        val held = plan.members().single()
        // Held, the legged mover fires from where it stands instead, with legs cleared.
        assertEquals(CombatDuty.FIRE to false, held.duty to held.legs)
    }

    @Test
    fun `a squad without a known situation waits for it`() {
        // Nothing is planned until SITUATION is known, and the result names the missing fact.
        assertEquals(PlanningResult.WaitingForFacts(setOf(TacticalFacts.SITUATION.name)), plan(squad, squadCall(mover(1))))
    }

    @Test
    fun `a self-covering team rushes in covering pairs unless cover has stalled`() {
        val call = TacticalDomain.TEAM.call(TeamMission(team, listOf(mover(1, legs = true), mover(2, legs = true))))
        fun cover(stalled: Boolean) = ready(team, call) { observe(TacticalFacts.COVER_STALLED, stalled) }
            .delegated().associate { it.child to (it.task.parameters as PositionIntent).coveredBy }

        // Each legged mover is covered by the other's UUID. Once cover stalls, neither has a cover
        // partner.
        assertEquals(mapOf(npc(1) to setOf(npc(2).id), npc(2) to setOf(npc(1).id)), cover(stalled = false))
        assertEquals(mapOf(npc(1) to emptySet<UUID>(), npc(2) to emptySet()), cover(stalled = true))
    }

    @Test
    fun `a soldier under fire from a known sector takes cover, unless he moves under orders`() {
        val underFire: FactSnapshot.() -> FactSnapshot = { observe(TacticalFacts.UNDER_FIRE, true).observe(TacticalFacts.FIRE_SECTOR, FireSector(0, 5)) }

        val cover = ready(npc(1), TacticalDomain.NPC.call(mover(1)), underFire)
        // Under fire from sector (0, 5), the soldier first moves to cover, then starts a cover
        // cycle.
        assertEquals(listOf("cover_move", "cover_cycle:0"), cover.tasks.map { it.spec.identity })
        assertEquals(CoverMove(npc(1), FireSector(0, 5), fallBack = false), cover.tasks[0].spec.action.parameters)

        // Moving under orders, the same fire leaves a single position task. under_fire is refused
        // as keeps_moving, and motion is the only resource reserved.
        val ordered = ready(npc(1), TacticalDomain.NPC.call(mover(1, ordered = true)), underFire).tasks.single()
        assertEquals("position", ordered.spec.identity)
        assertEquals(Verdict.Rejected("keeps_moving"), events.last { it.method == "under_fire" }.verdict)
        assertEquals(setOf(ResourceKey(npc(1), "motion")), ordered.spec.action.resources)
    }

    @Test
    fun `a failed post search falls back to a neighbour, then a closer post if at least half the shots were blocked, else holds`() {
        val intent = PositionIntent(npc(1), CombatDuty.MOVE, here, here, enemy)
        // Two of the four reasons are blocked shots, exactly half.
        val halfBlocked = mapOf("blocked_shot" to 2, "no_cover" to 2)
        fun after(attempts: Int, why: Map<String, Int>) = ready(npc(1), TacticalDomain.NPC.call(intent)) {
            observe(TacticalFacts.POST_FAILURE, LocalPositionFailure(here, 0, attempts, why))
        }.tasks.single().spec.action.parameters as PositionIntent

        // After one attempt the post moves 12 to the side. After five it moves 12 toward the enemy
        // at z 40. With only one blocked shot in three, it holds its feet at here.
        assertEquals(Point3(-12.0, 64.0, 0.0), after(1, halfBlocked).anchor)
        assertEquals(Point3(0.0, 64.0, 12.0), after(5, halfBlocked).anchor)
        assertEquals(here to true, after(5, mapOf("blocked_shot" to 1, "no_cover" to 2)).let { it.anchor to it.holdFeet })
    }

    @Test
    fun `an operation delegates every squad and secures its area, but a call-off plans only the withdrawal`() {
        val operation = AgentId(AgentLevel.OPERATION, UUID(4, 0))
        val mission = OperationMission(listOf(SquadMission(squad, emptyList())), secure = AreaControlTask(UUID(5, 0), enemy, emptyMap()))
        val callOff = CallOff(UUID(5, 0), listOf(squad.id), able = 1, base = 4, partial = false, fallBacks = emptyMap())
        fun identities(mission: OperationMission) = ready(operation, TacticalDomain.OPERATION.call(mission)).tasks.map { it.spec.identity }

        // The squad's task is named by its UUID and is followed by the area-securing task.
        assertEquals(listOf(squad.id.toString(), "secure"), identities(mission))
        // A call-off replaces all of that with a single call_off task.
        assertEquals(listOf("call_off"), identities(mission.copy(callOff = callOff)))
    }

    @Test
    fun `approach sectors latch on a pinning group that is gone, and a steered group that refuses leaves its sector`() {
        val sectors = ApproachSectors<String>()
        val objective = Point3(0.0, 64.0, 0.0)
        val side = Point3(30.0, 64.0, 30.0)
        // Pinning names a group that is not among the positions, which latches the head-on
        // bearing, and front then takes it.
        val bearings = sectors.bearings(objective, mapOf("front" to Point3(0.0, 64.0, 30.0), "side" to side), contact = true, pinning = "gone")
        val head = sectors.headOnBearing!!
        assertEquals(head, bearings["front"])
        val flank = bearings.getValue("side")
        sectors.steer("side", 0.1)
        // After a small steer, refusing moves side off its earlier flank bearing.
        assertNotEquals(flank, sectors.refuse("side", objective, side)!!, 1e-9)
    }
}

/**
 * Each test copies attacking and changes one or two inputs, then checks the duty ruled for them,
 * optionally against a held duty at a given time.
 */
class MemberDutiesTest {
    /**
     * The front proposes firing from a post 10 along z from here.
     */
    private val front = FrontProposal(CombatDuty.FIRE, Point3(0.0, 64.0, 10.0), null)
    private val attacking = DutyInputs(TacticalOrder.ATTACK, here, front, objective = null, inspect = null, inContact = true,
        elsewhere = false, scout = false, heightRole = false, primaryAmmo = true, hasPatrolRoute = false,
        reachedMove = false, wasFiring = false, arrival = 4.0)

    /**
     * Fire reach 30 and approach offset 5 are the same in every test; there is no held duty and
     * the time is 0 unless given.
     */
    private fun choose(inputs: DutyInputs, held: HeldDuty? = null, now: Long = 0) =
        MemberDuties.choose(inputs, fireReach = 30.0, approachOffset = 5.0, held = held, now = now)

    @Test
    fun `in contact under attack a height-role member scores the rise above the front's post`() {
        val rise = Point3(5.0, 70.0, 5.0)

        val decision = choose(attacking.copy(heightRole = true, height = rise))

        assertEquals(RuledDuty(DutyUtility.OBSERVE_HEIGHT, DutyChoice(CombatDuty.OBSERVE, rise)), decision.ruled)
        val evaluation = decision.evaluation!!
        assertEquals(listOf(DutyUtility.OBSERVE_HEIGHT, DutyUtility.FRONT_PROPOSAL), evaluation.ranked.map { it.id })
        // Moving to the front is excluded as post_in_reach, with the post 10 away against a reach
        // of 30.
        assertEquals(Verdict.Rejected("post_in_reach"), evaluation.excluded.single { it.id == DutyUtility.MOVE_TO_FRONT }.verdict)
    }

    @Test
    fun `a retreating member counts as arrived within a wider radius while firing`() {
        val slot = Point3(0.0, 64.0, 10.0)

        // The slot is 10 away. Not yet firing, the member still moves to it; having fired, it
        // counts as arrived and fires from the slot.
        assertEquals(RuledDuty("retreat_bound", DutyChoice(CombatDuty.MOVE, slot)), choose(attacking.copy(retreatSlot = slot)).ruled)
        assertEquals(RuledDuty(MemberDuties.RETREAT_SETTLED_RULE, DutyChoice(CombatDuty.FIRE, slot)),
            choose(attacking.copy(retreatSlot = slot, wasFiring = true)).ruled)
    }

    @Test
    fun `a wounded member takes cover below 0_4 and leaves it only from 0_55`() {
        val cover = DutyChoice(CombatDuty.TAKE_COVER, here)
        val inCover = HeldDuty(DutyUtility.TAKE_COVER, cover, since = 0)
        fun duty(health: Double, held: HeldDuty? = null) = choose(attacking.copy(health = health), held).ruled.choice.duty

        // Below 0.4 the member takes cover. At 0.5 it would not, yet a held cover keeps it there
        // until health reaches 0.55.
        assertEquals(cover, choose(attacking.copy(health = 0.39)).ruled.choice)
        assertEquals(CombatDuty.FIRE, duty(0.5))
        assertEquals(CombatDuty.TAKE_COVER, duty(0.5, inCover))
        assertEquals(CombatDuty.FIRE, duty(0.55, inCover))
    }

    @Test
    fun `a firing member sent moving keeps firing for the dwell time`() {
        val far = attacking.copy(proposal = front.copy(anchor = Point3(0.0, 64.0, 50.0)))
        val firing = HeldDuty(DutyUtility.FIRE_HERE, DutyChoice(CombatDuty.FIRE, here), since = 100)

        // Firing since 100 with the post now 50 away, it keeps firing at 159. At 160 the dwell of
        // 60 has passed, and it moves to 45, the post less the approach offset of 5.
        assertEquals(firing.choice, choose(far, firing, now = 159).ruled.choice)
        assertEquals(RuledDuty(DutyUtility.MOVE_TO_FRONT, DutyChoice(CombatDuty.MOVE, Point3(0.0, 64.0, 45.0))),
            choose(far, firing, now = 160).ruled)
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.CompoundTask
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Method
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskDefinition
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.Verdict
import kotlin.enums.EnumEntries

/**
 * Team-level air support: picks one plan per aircraft from the team facts and delegates the
 * resulting flight and gun duties to the aircraft's NPC crew.
 */
object AirSupport {
    /**
     * Declaration order is the plan precedence, because ORDER is these entries; reordering them
     * changes which plan preempts which.
     */
    enum class Plan(val mode: FlightMode) {
        BREAK_OFF(FlightMode.RETIRE),
        RETURN_HOME(FlightMode.LAND),
        BENCH_ORBIT(FlightMode.ORBIT),
        STANDOFF(FlightMode.STANDOFF),
        HOLD_CONTACT(FlightMode.HOLD_CONTACT),
        LOITER(FlightMode.LOITER),
        WITHDRAW(FlightMode.RETIRE),
        LAND(FlightMode.LAND),
    }

    /** Plan precedence: earlier plans preempt later ones. */
    val ORDER: EnumEntries<Plan> = Plan.entries
    /**
     * 10 * 20 = 200 ticks.
     */
    const val CONTACT_HOLD_TICKS: Long = 10 * 20

    val FLIGHT: ActionKey<FlightDuty> = ActionKey("npc.flight", FlightDuty::class.java)
    val TURRET: ActionKey<GunDuty> = ActionKey("npc.turret", GunDuty::class.java)

    /**
     * Whether [plan] fits the current team facts. Yields Unknown while the airframe, the order or
     * a fact the plan depends on is missing.
     */
    fun wants(plan: Plan, facts: FactView): Verdict {
        // Airframe and order are checked before any plan, so even LAND yields Unknown while either
        // is missing.
        val frame = facts.value(AirFacts.AIRFRAME) ?: return Verdict.Unknown(setOf(AirFacts.AIRFRAME.name))
        val order = facts.value(AirFacts.ORDER) ?: return Verdict.Unknown(setOf(AirFacts.ORDER.name))
        val gun = frame == Airframe.GUNSHIP
        return when (plan) {
            // Breaks off only when FIT is known to be false; a missing FIT waits rather than
            // guessing.
            Plan.BREAK_OFF ->
                when (val fit = facts.value(AirFacts.FIT)) {
                    null -> Verdict.Unknown(setOf(AirFacts.FIT.name))
                    true -> Verdict.Rejected("fit")
                    false -> Verdict.Allowed
                }
            in setOf(Plan.RETURN_HOME, Plan.BENCH_ORBIT, Plan.LOITER) ->
                orderWants(plan, order, gun, facts)
            // Once airframe and order are known, LAND is always allowed. As the last entry it is
            // the fallback when every other plan is rejected.
            Plan.LAND -> Verdict.Allowed
            else -> if (gun) gunshipWants(plan, order, facts) else Verdict.Rejected("no_turret")
        }
    }

    /** The plans driven by the standing order: return home, bench orbit, loiter. */
    private fun orderWants(plan: Plan, order: AirOrder, gun: Boolean, facts: FactView): Verdict = when (plan) {
        Plan.RETURN_HOME -> allow(order == AirOrder.MOVE || order == AirOrder.RETREAT, "not_recalled")
        // A missing HAS_OBJECTIVE counts as false here, so it rejects instead of waiting for the
        // fact.
        Plan.BENCH_ORBIT -> allow(
            !gun && order == AirOrder.ATTACK && facts.value(AirFacts.HAS_OBJECTIVE) == true,
            "no_bench_attack",
        )
        // && binds tighter than ||, so the gunship clause is one alternative. A missing MET_ENEMY
        // counts as not met.
        Plan.LOITER -> allow(
            order == AirOrder.DEFEND ||
                order == AirOrder.PATROL ||
                gun && order == AirOrder.ATTACK && facts.value(AirFacts.MET_ENEMY) != true,
            "nothing_to_circle",
        )
        else -> error("not an order method: $plan")
    }

    /** Gunship-only plans: stand-off on a known target, holding an active contact, withdrawing
     *  from an attack. */
    private fun gunshipWants(plan: Plan, order: AirOrder, facts: FactView): Verdict = when (plan) {
        // Any known target allows stand-off, whatever the order.
        Plan.STANDOFF -> allow(facts.value(AirFacts.TARGET) != null, "no_target")
        Plan.HOLD_CONTACT -> allow(facts.value(AirFacts.IN_CONTACT) == true, "contact_quiet")
        Plan.WITHDRAW -> allow(order == AirOrder.ATTACK, "no_fight_to_leave")
        else -> error("not a gunship method: $plan")
    }

    private fun allow(yes: Boolean, reason: String): Verdict =
        if (yes) Verdict.Allowed else Verdict.Rejected(reason)

    fun delegations(mission: SquadMission): List<DelegationTask> =
        mission.air.map { DelegationTask(it.agent, TEAM_TASK.call(it)) }

    /**
     * A plan applies only when every earlier plan in [ORDER] is rejected; the first allowed one
     * preempts it, and an Unknown earlier plan is passed through so the decision waits for facts.
     */
    fun applies(plan: Plan): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            // Walks earlier plans in precedence order. The first one that is Allowed or Unknown
            // ends the walk, so later plans are never consulted.
            for (earlier in ORDER.takeWhile { it != plan }) when (val w = wants(earlier, facts)) {
                // For example, an allowed BREAK_OFF gives "preempted_by_break_off".
                Verdict.Allowed -> return Verdict.Rejected("preempted_by_${earlier.name.lowercase()}")
                is Verdict.Unknown -> return w
                is Verdict.Rejected -> Unit // knocked down — let the next rank speak
            }
            return wants(plan, facts)
        }
    }

    private fun aboard(): Condition = Condition.test(AirFacts.ABOARD, "left_seat") { it }

    /**
     * Team-side: one compound with a method per plan in [ORDER], each delegating the plan's duties
     * to the crew. NPC-side: the fly and gun compounds and their flight and turret primitives,
     * which hold only while the actor stays aboard.
     */
    fun tasks(children: (List<DelegationTask>) -> TaskNetwork): Pair<List<TaskDefinition<*>>, List<TaskDefinition<*>>> {
        val team = listOf(
            CompoundTask(TEAM_TASK, ORDER.map { plan -> Method<Aircraft>(plan.name.lowercase(), { applies(plan) }, decompose = {
                    a, f ->
                    val (fly, guns) = duties(plan, a, f)
                    children(
                        listOfNotNull(fly?.let { d -> DelegationTask(d.actor, FLY_TASK.call(d)) }) +
                            guns.map { g -> DelegationTask(g.actor, GUN_TASK.call(g)) },
                    )
                }) }),
        )
        val npc: List<TaskDefinition<*>> = listOf(
            CompoundTask(FLY_TASK, listOf(Method("fly", decompose = { d, _ -> TaskNetwork.sequence(FLIGHT_TASK.call(d)) }))),
            CompoundTask(GUN_TASK, listOf(Method("gun", decompose = { d, _ -> TaskNetwork.sequence(TURRET_TASK.call(d)) }))),
            PrimitiveTask(FLIGHT_TASK) { d -> PrimitiveSpec("flight:${d.actor.id}",
                ActionSpec(FLIGHT, d, setOf(ResourceKey(d.actor, "motion")), timeoutTicks = Long.MAX_VALUE),
                contract = TaskContract(precondition = aboard()))
            },
            PrimitiveTask(TURRET_TASK) { d -> PrimitiveSpec("turret:${d.actor.id}",
                ActionSpec(TURRET, d, setOf(ResourceKey(d.actor, "motion")), timeoutTicks = Long.MAX_VALUE),
                contract = TaskContract(precondition = aboard()))
            },
        )
        return team to npc
    }

    val TEAM_TASK = TaskKey<Aircraft>("team.air", Aircraft::class.java)

    private val FLIGHT_TASK = TaskKey<FlightDuty>("npc.flight", FlightDuty::class.java)

    val FLY_TASK = TaskKey<FlightDuty>("npc.fly", FlightDuty::class.java)
    val GUN_TASK = TaskKey<GunDuty>("npc.gun", GunDuty::class.java)
    private val TURRET_TASK = TaskKey<GunDuty>("npc.turret", GunDuty::class.java)

    /** The pilot's duty (target only for stand-off) and one gun duty per gunner on the current target. */
    fun duties(plan: Plan, aircraft: Aircraft, facts: FactView): Pair<FlightDuty?, List<GunDuty>> {
        val tgt = facts.value(AirFacts.TARGET)
        // Only STANDOFF passes the target to the pilot. Gunners get the target under every plan,
        // null included.
        val flight = aircraft.pilot?.let { FlightDuty(it, plan.mode, if (plan == Plan.STANDOFF) tgt else null) }
        return flight to aircraft.gunners.map { GunDuty(it, tgt) }
    }
}

/*
 * Defines the drone's strike plans, ranks them, and builds the planner tasks that let the drone
 * cut in ahead of the engage subtree. wants judges one plan against the drone facts, applies
 * rejects a plan whenever an earlier entry in ORDER is wanted, and choose picks the first plan
 * that applies. tasks turns each plan into a method of the strike compound task that decomposes
 * into at most one drone flight primitive, whose action claims the actor's motion resource. The
 * condition objects call back into choose and standsAside to decide between striking, engaging and
 * standing by.
 */
package com.ixrenex.squad.ai.tactics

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
 * What the drone does, the order it does it in, and when it takes the call
 * over from the engage subtree.
 */
object DroneStrike {

    val TASK = TaskKey<StrikeCall>("npc.strike", StrikeCall::class.java)

    /**
     * TASK and ALONE both take a StrikeCall; ALONE is the root that also covers self-care and fire
     * answers.
     */
    val ALONE = TaskKey<StrikeCall>("npc.strike_alone", StrikeCall::class.java)
    val ACTION = ActionKey<StrikeDuty>("npc.drone", StrikeDuty::class.java)

    /**
     * Shares the name "npc.drone" with ACTION but is a task key, not an action key.
     */
    private val FLIGHT = TaskKey<StrikeDuty>("npc.drone", StrikeDuty::class.java)

    /**
     * Precedence, most urgent first.
     */
    enum class Plan(val source: StrikeSource? = null) {
        // KEEP_FLYING, FLY_HOME and STAND_BY carry no source, so their duties have a null source.
        KEEP_FLYING,
        STRIKE_FOCUS(StrikeSource.FOCUS),
        STRIKE_OBJECTIVE(StrikeSource.OBJECTIVE),
        STRIKE_TEAM(StrikeSource.TEAM),
        STRIKE_SPOTTED(StrikeSource.SPOTTED),
        STRIKE_REPORTED(StrikeSource.REPORTED),
        FLY_HOME,
        STAND_BY,
    }

    /**
     * Declaration order, so moving an enum entry changes precedence.
     */
    val ORDER: EnumEntries<Plan> = Plan.entries

    private val FactView.airborne: Boolean
        get() = value(DroneFacts.AIRBORNE) == true

    /**
     * Whether [plan] is what [facts] say the drone should do. Answers Unknown
     * while a fact it needs is missing.
     */
    fun wants(plan: Plan, facts: FactView): Verdict {
        // With AIRBORNE missing every plan answers Unknown, so choose returns null.
        val airborne = facts.value(DroneFacts.AIRBORNE)
            ?: return Verdict.Unknown(setOf(DroneFacts.AIRBORNE.name))
        val source = plan.source
        return when {
            // Needs both an airborne drone and a present FLYING fact.
            plan == Plan.KEEP_FLYING ->
                (airborne && facts.value(DroneFacts.FLYING) != null) allow "no_flight"
            source != null ->
                if (!airborne) {
                    // A grounded drone under a hold does not take off.
                    val hold = facts.value(DroneFacts.HOLD)
                        ?: return Verdict.Unknown(setOf(DroneFacts.HOLD.name))
                    // The rejection reason is the hold's lowercased name; an airborne drone skips
                    // the hold check.
                    if (hold != DroneHold.NONE) Verdict.Rejected(hold.name.lowercase())
                    else strikes(source, facts)
                } else strikes(source, facts)
            plan == Plan.FLY_HOME -> airborne allow "grounded"
            else -> Verdict.Allowed
        }
    }

    /**
     * Whether [source]'s options have a target for the drone to strike.
     */
    private fun strikes(source: StrikeSource, facts: FactView): Verdict {
        val options = facts.value(DroneFacts.OPTIONS)
            ?: return Verdict.Unknown(setOf(DroneFacts.OPTIONS.name))
        // Only the presence of a target for the source counts; for TEAM a miss yields
        // "no_team_target".
        val target = options.bySource.containsKey(source)
        return target allow "no_${source.name.lowercase()}_target"
    }

    private infix fun Boolean.allow(reason: String): Verdict =
        if (this) Verdict.Allowed else Verdict.Rejected(reason)

    /**
     * Whether [plan] is wanted and no plan before it in [ORDER] is.
     */
    fun applies(plan: Plan): Condition = Condition { facts ->
        ORDER.takeWhile { it != plan }.forEach { earlier ->
            when (val verdict = wants(earlier, facts)) {
                // The first wanted earlier plan preempts; an Unknown earlier plan leaves this one
                // undecided too.
                Verdict.Allowed -> return@Condition Verdict.Rejected("preempted_by_${earlier.name.lowercase()}")
                is Verdict.Unknown -> return@Condition verdict
                is Verdict.Rejected -> Unit
            }
        }
        // STAND_BY reaches the else branch of wants and is always wanted, so it is chosen whenever
        // nothing earlier is wanted and no fact is missing.
        wants(plan, facts)
    }

    /**
     * The first applicable plan.
     */
    fun choose(facts: FactView): Plan? =
        ORDER.firstOrNull { applies(it).evaluate(facts) == Verdict.Allowed }

    /**
     * Example: airborne with no FLYING fact and only a TEAM option, KEEP_FLYING, STRIKE_FOCUS and
     * STRIKE_OBJECTIVE reject and STRIKE_TEAM is chosen, so this condition allows.
     */
    fun takesOver(): Condition = TakesOverCondition

    /**
     * Rejects while the drone is airborne, otherwise null.
     */
    fun flying(facts: FactView): Verdict? =
        if (facts.airborne) Verdict.Rejected("flying_drone") else null

    /**
     * A missing AIRBORNE fact counts as grounded here; an Unknown or rejecting takeover yields
     * null, letting callers fall through to their own test.
     */
    fun standsAside(facts: FactView): Verdict? =
        flying(facts) ?: takesOver().evaluate(facts).takeIf { it == Verdict.Allowed }?.let {
            Verdict.Rejected("drone_strike")
        }

    /**
     * The duty this branch flies: the current flight, the target of the plan's
     * source, or none.
     */
    fun duty(plan: Plan, call: StrikeCall, facts: FactView): StrikeDuty {
        val target: StrikePoint? = when (plan) {
            // Continues the current flight target rather than an option.
            Plan.KEEP_FLYING -> facts.value(DroneFacts.FLYING)
            Plan.STAND_BY, Plan.FLY_HOME -> null
            else -> facts.value(DroneFacts.OPTIONS)?.bySource?.get(plan.source)
        }
        // A missing OPTIONS fact or source entry gives a duty with a null target.
        return StrikeDuty(call.actor, target, plan.source)
    }

    fun tasks(engage: (StrikeCall) -> TaskNetwork): List<TaskDefinition<*>> {
        val plans = plans()
        // When the drone takes over, the engage and stand-by conditions reject with drone_strike
        // or flying_drone, leaving only drone_strike.
        val taker = listOf<Method<StrikeCall>>(
            Method("drone_strike", { AloneOrTakesOverCondition }, decompose = { call, _ -> TaskNetwork.sequence(TASK.call(call)) }),
            Method("engage", { ContactFreeCondition }, decompose = { call, _ -> engage(call) }),
            Method("stand_by", { EngageCondition }, decompose = { _, _ -> TaskNetwork.EMPTY }),
        )
        return listOf(
            CompoundTask(TASK, plans),
            // Self-care and fire answers first, then strike, engage or stand by.
            CompoundTask(
                ALONE,
                listOf(SelfCare.method<StrikeCall> { it.actor }) + FireAnswers.forRoot<StrikeCall> { it.actor } + taker
            ),
            PrimitiveTask(FLIGHT) { duty ->
                PrimitiveSpec("drone:${duty.actor.id}", action(duty), TaskContract())
            },
        )
    }

    /**
     * One method per plan, guarded by applies; STAND_BY decomposes to nothing, the others to a
     * single flight.
     */
    private fun plans(): List<Method<StrikeCall>> =
        ORDER.map { plan ->
            Method(
                plan.name.lowercase(),
                { applies(plan) },
                decompose = { call, facts ->
                    if (plan == Plan.STAND_BY) TaskNetwork.EMPTY
                    else TaskNetwork.sequence(FLIGHT.call(duty(plan, call, facts)))
                }
            )
        }

    /**
     * Long.MAX_VALUE ticks is the largest timeout a Long can hold.
     */
    private fun action(duty: StrikeDuty) = ActionSpec(
        key = ACTION,
        parameters = duty,
        resources = setOf(ResourceKey(duty.actor, "motion")),
        timeoutTicks = Long.MAX_VALUE,
    )
}

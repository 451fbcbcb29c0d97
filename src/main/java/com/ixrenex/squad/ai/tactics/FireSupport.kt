package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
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

/**
 * The support branch: a crew picks one [Plan] by priority and hands each
 * member a duty. Before serving, each member may fall back to looking after
 * itself ([SelfCare]) or answering fire ([FireAnswers]).
 */
object FireSupport {

    val TEAM_TASK = TaskKey("team.fire_support", SupportCrew::class.java)
    val NPC_TASK = TaskKey("npc.crew", CrewDuty::class.java)

    val ACTION = ActionKey("npc.crew_duty", CrewDuty::class.java)
    private val DUTY = TaskKey("npc.crew_duty", CrewDuty::class.java)

    const val DISPLACE_AFTER_TICKS = 100L

    /** Self-defence range, and where it lets go. The gap between them is the hysteresis. */
    const val SELF_DEFENCE_RANGE = 6.0
    /**
     * An enemy between 6 and 10 neither starts nor ends self-defence; the current state holds.
     */
    const val SELF_DEFENCE_RELEASE = 10.0
    const val SELF_DEFENCE_MEMORY_TICKS = 200L

    /**
     * Whether a support crew wants [plan] on its own, without looking at the
     * plans above it.
     */
    fun wants(plan: Plan, facts: FactView): Verdict {
        // Without the TUBE fact every plan, even STAND_BY, comes back Unknown.
        val tube = facts.value(CrewFacts.TUBE)
            ?: return Verdict.Unknown(setOf(CrewFacts.TUBE.name))
        return when (plan) {
            Plan.TAKE_TUBE -> {
                // Holding any tube rules this out, even when a free one is available.
                if (tube != TubeState.NONE) Verdict.Rejected("has_tube")
                else flag(facts, CrewFacts.FREE_TUBE, "no_free_tube")
            }
            // This plan is reached only when TAKE_TUBE was rejected, so FREE_TUBE must be false;
            // if FREE_TUBE is missing, TAKE_TUBE is Unknown and blocks it.
            Plan.STAND_RESERVE ->
                if (tube == TubeState.NONE) Verdict.Allowed
                else Verdict.Rejected("has_tube")
            Plan.DISPLACE -> displace(tube, facts)
            Plan.RESUPPLY -> flag(facts, CrewFacts.SHELLS_OUT, "has_shells")
            // FIRE only has to be present; its value becomes the operator's target.
            Plan.FIRE_MISSION ->
                if (facts.value(CrewFacts.FIRE) != null) Verdict.Allowed else Verdict.Rejected("no_target")
            // Always allowed, so once TUBE is known it takes every crew that no higher plan took.
            Plan.STAND_BY -> Verdict.Allowed
        }
    }

    private fun displace(tube: TubeState, facts: FactView): Verdict {
        // A missing RELOCATE or OUT_OF_REACH counts as false here, so once TUBE is known this plan
        // is never Unknown.
        if (tube != TubeState.CARRIED &&
            facts.value(CrewFacts.RELOCATE) != true &&
            facts.value(CrewFacts.OUT_OF_REACH) != true
        ) return Verdict.Rejected("tube_in_place")
        return Verdict.Allowed
    }

    /** One delegation per support crew of the mission, sent to the crew's agent. */
    fun delegations(mission: SquadMission): List<DelegationTask> =
        mission.support.map { member -> DelegationTask(member.agent, TEAM_TASK.call(member)) }

    /**
     * The whole method-precondition rule, mechanically: a plan applies only if
     * **no higher-priority plan is ALLOWED**.
     *
     * An UNKNOWN higher plan therefore blocks the lower one rather than falling
     * through.
     */
    fun applies(plan: Plan): Condition = Condition { facts ->
        var blocked: Verdict? = null
        // Walks only the plans ranked above this one. A Rejected plan is passed over, the first
        // Allowed one preempts this plan, and the first Unknown one is returned as is, so its
        // missing facts surface instead of a guess.
        for (earlier in ORDER.takeWhile { it != plan }) {
            when (val verdict = wants(earlier, facts)) {
                Verdict.Allowed -> {
                    blocked = Verdict.Rejected("preempted_by_${earlier.name.lowercase()}")
                    break
                }
                is Verdict.Unknown -> {
                    blocked = verdict
                    break
                }
                is Verdict.Rejected -> Unit
            }
        }
        // This plan's own verdict decides only when every higher plan was rejected.
        blocked ?: wants(plan, facts)
    }

    /**
     * Who does what.
     *
     * The operator is the declared `OPERATOR` if it is still on the crew, else
     * the first member.
     */
    fun duties(plan: Plan, crew: SupportCrew, facts: FactView): List<CrewDuty> {
        // The crew must not be empty, or first() throws. Everyone but the operator ends up in
        // others.
        val operator =
            facts.value(CrewFacts.OPERATOR)?.takeIf { it in crew.members } ?: crew.members.first()
        val others = crew.members - operator
        return when (plan) {
            Plan.TAKE_TUBE -> crew.members.dutiesAll(CrewWork.TAKE_TUBE)
            Plan.STAND_RESERVE -> crew.members.dutiesAll(CrewWork.RESERVE)
            Plan.DISPLACE -> {
                // An explicit relocation wins over the reach point; with neither, the operator
                // gets no destination.
                val target = facts.value(CrewFacts.RELOCATION) ?: facts.value(CrewFacts.REACH_POINT)
                listOf(CrewDuty(operator, CrewWork.DISPLACE, to = target)) +
                    others.map { CrewDuty(it, CrewWork.FOLLOW) }
            }
            Plan.RESUPPLY -> listOf(CrewDuty(operator, CrewWork.FETCH_SHELLS)) +
                others.map { CrewDuty(it, CrewWork.OPERATE) }
            Plan.FIRE_MISSION -> listOf(
                CrewDuty(operator, CrewWork.OPERATE, target = facts.value(CrewFacts.FIRE)),
            ) + others.map { CrewDuty(it, CrewWork.LOAD) }
            Plan.STAND_BY ->
                // Someone tends the tube, everyone else loads.
                listOf(CrewDuty(operator, CrewWork.OPERATE)) +
                    others.map { CrewDuty(it, CrewWork.LOAD) }
        }
    }

    /** A spec's identity includes the target and destination, so a change replans. */
    fun identity(duty: CrewDuty): String =
        "crew:${duty.work.name.lowercase()}:${duty.target?.key.orEmpty()}:${duty.to ?: ""}"

    /** A duty holds while the crew is free and not threatened. */
    fun maintain(): Condition = Condition.all(
        Condition.test(CrewFacts.FREE, "higher_priority_action") { it },
        Condition.test(CrewFacts.THREATENED, "self_defence") { !it },
    )

    /**
     * The team-level and NPC-level task definitions for support crews.
     *
     * @param children builds the network for a plan from the crew members' delegations.
     */
    fun tasks(
        children: (List<DelegationTask>) -> TaskNetwork,
    ): Pair<List<TaskDefinition<*>>, List<TaskDefinition<*>>> {
        // Methods follow ORDER, the same priority that applies() enforces.
        val team = listOf(
            CompoundTask(
                TEAM_TASK,
                ORDER.map { plan ->
                    Method(
                        id = plan.name.lowercase(),
                        eligible = { applies(plan) },
                        decompose = { crew, facts -> children(duties(plan, crew, facts).map { duty -> DelegationTask(duty.actor, NPC_TASK.call(duty)) }) },
                    )
                },
            ),
        )
        val npc = listOf(
            CompoundTask(
                NPC_TASK,
                methods = listOf(
                    // Caring about his own life needs no crew, so it answers
                    // every duty from the root.
                    SelfCare.method<CrewDuty> { it.actor },
                ) + FireAnswers.forRoot<CrewDuty> { it.actor } + listOf(
                    Method(
                        "self_defence",
                        eligible = { Condition { facts -> UnderFire.alone(facts) ?: flagCondition(CrewFacts.THREATENED, "not_threatened").evaluate(facts) } },
                        decompose = { duty, _ -> TaskNetwork.sequence(TacticalDomain.ENGAGE_TASK.call(EngageTask(duty.actor, forward = false))) },
                    ),
                    Method(
                        "serve",
                        eligible = { Condition { facts -> UnderFire.alone(facts) ?: Condition.test(CrewFacts.THREATENED, "self_defence") { threatened -> !threatened }.evaluate(facts) } },
                        decompose = { duty, _ -> TaskNetwork.sequence(DUTY.call(duty)) },
                    ),
                ),
            ),
            PrimitiveTask(DUTY) { duty ->
                PrimitiveSpec(
                    identity = identity(duty),
                    action = ActionSpec(
                        key = ACTION,
                        parameters = duty,
                        resources = setOf(ResourceKey(duty.actor, "motion")),
                        timeoutTicks = Long.MAX_VALUE,
                    ),
                    contract = TaskContract(maintain = maintain()),
                )
            },
        )
        // Team definitions come first, NPC definitions second.
        return team to npc
    }

    private fun Iterable<AgentId>.dutiesAll(work: CrewWork) =
        map { CrewDuty(it, work) }

    /** Highest priority first. */
    enum class Plan { TAKE_TUBE, STAND_RESERVE, DISPLACE, RESUPPLY, FIRE_MISSION, STAND_BY }

    /** All plans in priority order. */
    val ORDER = Plan.entries
}

/*
 * Chooses a tank plan from facts and turns it into work for the driver. delegations gives each
 * tank of a mission the team task. When that task is expanded, applies guards each plan's method
 * by checking plans in ORDER. The chosen method builds a DriveDuty via duty and delegates the
 * driver task to the duty's actor. The driver task expands into a one-step sequence of the
 * primitive, and children turns each method's delegation list into its network.
 */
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
import java.util.Locale

/**
 * HTN-задачи танка: командная компаунд-задача с методом на каждый план, компаунд-задача водителя
 * и одно примитивное действие вождения.
 */
object TankSupport {

    /**
     * The team task is keyed by Tank, while the driver-level keys below carry a DriveDuty.
     */
    val TEAM_TASK = TaskKey<Tank>("team.tank", Tank::class.java)
    val DRIVE_TASK = TaskKey<DriveDuty>("npc.drive", DriveDuty::class.java)
    val DRIVE = ActionKey<DriveDuty>("npc.tank_drive", DriveDuty::class.java)
    /**
     * This task key for the primitive reuses the id string of the action key DRIVE but is a
     * separate key type.
     */
    private val DRIVE_ACTION_TASK = TaskKey<DriveDuty>("npc.tank_drive", DriveDuty::class.java)
    const val ESCORT_LEAD = 8.0

    /** План танка; каждый план — отдельный метод командной компаунд-задачи. */
    enum class Plan(val mode: DriveMode) { ESCORT(DriveMode.PACE), DRIVE(DriveMode.FREE) }

    /** Порядок приоритета: допустимый более ранний план вытесняет последующие. */
    val ORDER: EnumEntries<Plan> = Plan.entries

    /**
     * DRIVE is always allowed, so it is the last fallback in ORDER.
     */
    fun wants(plan: Plan, facts: FactView): Verdict = when (plan) {
        Plan.ESCORT -> escort(facts)
        Plan.DRIVE -> Verdict.Allowed
    }

    /** `ESCORT` допустим, только если есть сопровождаемая пехота и танк не в бою. */
    private fun escort(facts: FactView): Verdict {
        // A missing escort fact rejects at once, before ENGAGED is read, so an unknown combat
        // state only matters when infantry is present.
        facts.value(TankFacts.ESCORTED)
            ?: return Verdict.Rejected("no_infantry")
        return when (val engaged = facts.value(TankFacts.ENGAGED)) {
            // An unknown combat state gives an Unknown that names that fact instead of a decision.
            null -> Verdict.Unknown(setOf(TankFacts.ENGAGED.name))
            true -> Verdict.Rejected("engaged")
            false -> Verdict.Allowed
        }
    }

    /** Одна делегация `TEAM_TASK` на каждый танк миссии. */
    fun delegations(mission: SquadMission): List<DelegationTask> =
        mission.tanks.map { DelegationTask(it.agent, TEAM_TASK.call(it)) }

    /**
     * For example, for DRIVE, if ESCORT is allowed the result is Rejected("preempted_by_escort"),
     * and if ESCORT is rejected, DRIVE's own Allowed is returned. For ESCORT there are no earlier
     * plans, so only its own check runs.
     */
    fun applies(plan: Plan): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            // Допустимый более ранний план вытесняет этот; неизвестный вердикт раннего плана
            // возвращается как есть, отклонённые пропускаются.
            for (earlier in ORDER.takeWhile { it != plan }) {
                when (val verdict = wants(earlier, facts)) {
                    Verdict.Allowed -> return Verdict.Rejected("preempted_by_" + earlier.name.lowercase(Locale.ROOT))
                    is Verdict.Unknown -> return verdict
                    is Verdict.Rejected -> Unit
                }
            }
            return wants(plan, facts)
        }
    }

    /**
     * ESCORT takes the squads from the escort fact, or an empty list if that fact is absent, and
     * DRIVE always gets an empty list. The mode comes from the plan: PACE for ESCORT, FREE for
     * DRIVE.
     */
    fun duty(plan: Plan, tank: Tank, facts: FactView): DriveDuty = DriveDuty(
        tank.driver,
        plan.mode,
        if (plan == Plan.ESCORT) facts.value(TankFacts.ESCORTED)?.squads.orEmpty() else emptyList(),
    )

    /**
     * Returns the team-level definitions first and the driver-level definitions second.
     */
    fun tasks(children: (List<DelegationTask>) -> TaskNetwork): Pair<List<TaskDefinition<*>>, List<TaskDefinition<*>>> {
        // Methods follow ORDER, so ESCORT is listed before DRIVE, and each call of eligible builds
        // a new Condition for its plan.
        val team = listOf(
            CompoundTask(
                TEAM_TASK,
                ORDER.map { plan ->
                    Method<Tank>(
                        id = plan.name.lowercase(Locale.ROOT),
                        eligible = { applies(plan) },
                        decompose = { tank, facts ->
                            val d = duty(plan, tank, facts)
                            children(listOf(DelegationTask(d.actor, DRIVE_TASK.call(d))))
                        },
                    )
                },
            ),
        )
        // The primitive claims the driver's "motion" resource, has a timeout of Long.MAX_VALUE,
        // and its effect holds when AT_WHEEL is true.
        val definitions: List<TaskDefinition<*>> = listOf(
            CompoundTask(DRIVE_TASK, listOf(
                Method("drive", decompose = { d: DriveDuty, _: FactView -> TaskNetwork.sequence(DRIVE_ACTION_TASK.call(d)) }),
            )),
            PrimitiveTask(DRIVE_ACTION_TASK) { d ->
                PrimitiveSpec(
                    "tank_drive:${d.actor.id}",
                    ActionSpec(DRIVE, d, setOf(ResourceKey(d.actor, "motion")), timeoutTicks = Long.MAX_VALUE),
                    TaskContract(
                        completed = Condition.test(TankFacts.AT_WHEEL, "left_wheel") { it },
                    ),
                )
            },
        )
        return team to definitions
    }
}

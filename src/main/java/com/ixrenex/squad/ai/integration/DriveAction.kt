/*
 * Keeps a drive duty published in a shared map under the driver's actor id for as long as the
 * action runs. Start, tick, resume and revise write the current duty into the map, while suspend
 * and cancel remove the entry. Revise can swap in a new duty without restarting the action. Start
 * and tick always report Running, so the action never ends by itself.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.DriveDuty
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import java.util.UUID

/**
 * Carries out a [DriveDuty]: while the action runs, the duty is published in [duties] under the
 * driver's id, and withdrawn when it is suspended or cancelled.
 */
class DriveAction(
    private var duty: DriveDuty,
    private val duties: MutableMap<UUID, DriveDuty>,
) : ActionExecution, PlanExecutor {
    override fun start(now: Long): ActionUpdate {
        DebugFlags.log(
            LogGroup.VEHICLE,
            "{} event=tank_drive_started mode={} escorted={}",
            duty.actor.id, duty.mode, duty.escorted,
        )
        duties[duty.actor.id] = duty
        return ActionUpdate.Running
    }

    override fun tick(now: Long): ActionUpdate {
        // Rewriting the entry on each tick puts it back if another holder of the shared map
        // removed or replaced it.
        duties[duty.actor.id] = duty
        return ActionUpdate.Running
    }

    override fun suspend(now: Long, reason: String) {
        duties.remove(duty.actor.id)
    }

    override fun resume(now: Long) {
        duties[duty.actor.id] = duty
    }

    override fun cancel(now: Long, reason: String) {
        DebugFlags.log(
            LogGroup.VEHICLE,
            "{} event=tank_drive_cancelled mode={} reason={}",
            duty.actor.id, duty.mode, reason,
        )
        duties.remove(duty.actor.id)
    }

    /** Takes a changed duty without replacing the action. */
    override fun revise(spec: ActionSpec<*>, now: Long): Boolean {
        // A spec whose parameters are not a DriveDuty is refused, and the current duty and the map
        // stay untouched.
        val next = spec.parameters as? DriveDuty ?: return false
        if (next != duty) {
            // The log runs before the assignment, so it shows the old mode beside the new one.
            // Equal duties are not logged but are still stored.
            DebugFlags.log(
                LogGroup.VEHICLE,
                "{} event=tank_drive_revised mode={} -> {} escorted={}",
                this.duty.actor.id, this.duty.mode, next.mode, next.escorted,
            )
        }
        duty = next
        duties[duty.actor.id] = duty
        return true
    }
}

/*
 * Adapts a drone station to the planner's action lifecycle by mapping each station outcome onto a
 * running, completed or failed update. The duty is held in a var so that a revised plan can swap
 * it in place without restarting the action.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.tactics.StrikeDuty
import com.ixrenex.squad.ai.tactics.StrikePoint
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup

/**
 * Runs a [DroneStation] strike through the HTN executor: [start] aims the station at the duty's
 * target, [tick] reports the station's outcome, [revise] re-aims when the target changes, and
 * [cancel] releases the airframe.
 */
class StrikeAction(
    private var duty: StrikeDuty,
    private val station: DroneStation,
    private val target: (StrikePoint) -> StrikeTarget?,
) : ActionExecution {
    private val actor: AgentId
        get() = duty.actor

    override fun start(now: Long): ActionUpdate {
        DebugFlags.log(LogGroup.DRONE, "{} event=strike_started source={} target={}",
            actor.id, duty.source, duty.target)
        // A duty with no target, or a resolver that returns null for its point, aims the station
        // at null.
        station.aim(duty.target?.let(target))
        // Ticks once straight away, so a station that ends or fails immediately reports it from
        // start itself.
        return tick(now)
    }

    override fun tick(now: Long): ActionUpdate = when (station.tick()) {
        DroneStation.Outcome.RUNNING -> ActionUpdate.Running
        DroneStation.Outcome.ENDED -> ActionUpdate.Completed(listOf(ActionEvidence("strike_ended", now)))
        // Every station failure is reported under the single reason no_open_sky.
        DroneStation.Outcome.FAILED -> ActionUpdate.Failed("no_open_sky")
    }

    /**
     * Suspend and resume leave the station alone; only cancel releases it.
     */
    override fun suspend(now: Long, reason: String) {
        DebugFlags.log(LogGroup.DRONE, "{} event=strike_suspended reason={}", actor.id, reason)
    }

    override fun resume(now: Long) = Unit

    override fun cancel(now: Long, reason: String) {
        DebugFlags.log(LogGroup.DRONE, "{} event=strike_cancelled reason={} airborne={}",
            actor.id, reason, station.airborne)
        station.release()
    }

    override fun revise(spec: ActionSpec<*>, now: Long): Boolean {
        // A spec whose parameters are not a StrikeDuty is refused with false, and the current duty
        // stays.
        val revised = spec.parameters as? StrikeDuty ?: return false
        val retargeted = revised.target != duty.target
        if (retargeted) {
            DebugFlags.log(LogGroup.DRONE, "{} event=strike_revised source={} -> {} target={}",
                actor.id, duty.source, revised.source, revised.target)
        }
        // The duty is replaced even when only the source changed, so later logs show the new
        // source, but the station is re-aimed only when the target differs.
        duty = revised
        if (retargeted) station.aim(revised.target?.let(target))
        return true
    }
}

/*
 * Drives a helicopter cockpit through the planner's action lifecycle. Start logs and runs one tick
 * at once, and each tick flies the current duty's mode at whatever the target supplier returns
 * then. Suspend and cancel only log, and resume does nothing. Revise swaps the duty in place when
 * the new spec carries a FlightDuty.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.FlightDuty
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.ai.HelicopterCockpit
import net.minecraft.world.entity.LivingEntity

/**
 * Keeps the helicopter cockpit flying the current [FlightDuty] every tick; a revised duty replaces it in place.
 */
class FlightAction(
    private var duty: FlightDuty,
    private val cockpit: HelicopterCockpit,
    /** Target handed to the cockpit, read again on each tick. */
    private val target: () -> LivingEntity?,
) : ActionExecution, PlanExecutor {

    override fun start(now: Long): ActionUpdate {
        DebugFlags.log(LogGroup.HELI, "{} event=flight_started mode={} target={}", duty.actor.id, duty.mode, duty.target)
        // The cockpit gets its first command on start rather than one tick later.
        return tick(now)
    }

    override fun tick(now: Long): ActionUpdate {
        cockpit.fly(duty.mode, target())
        // The action never reports completion on its own.
        return ActionUpdate.Running
    }

    override fun suspend(now: Long, reason: String) = DebugFlags.log(LogGroup.HELI, "{} event=flight_suspended mode={} reason={}", duty.actor.id, duty.mode, reason)

    /**
     * Nothing to restore, because the next tick reads duty and target afresh.
     */
    override fun resume(now: Long) { }

    override fun cancel(now: Long, reason: String) = DebugFlags.log(LogGroup.HELI, "{} event=flight_cancelled mode={} reason={}", duty.actor.id, duty.mode, reason)

    override fun revise(spec: ActionSpec<*>, now: Long): Boolean {
        // Parameters that aren't a FlightDuty are refused with false, and the current duty stays.
        val next = spec.parameters as? FlightDuty ?: return false
        // Only a different duty is logged; an equal one is still assigned and accepted.
        if (next != duty) DebugFlags.log(LogGroup.HELI, "{} event=flight_revised mode={} -> {} target={}", duty.actor.id, duty.mode, next.mode, next.target)
        duty = next
        return true
    }
}

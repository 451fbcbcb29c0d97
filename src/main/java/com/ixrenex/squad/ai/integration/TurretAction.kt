/*
 * Adapts TurretHand to the planner's action interface: start and tick each man the turret once and
 * report Running.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate

/** Keeps a door gunner on his turret every tick; it never finishes by itself, and suspend or cancel let go. */
internal class TurretAction(private val hand: TurretHand) : ActionExecution, PlanExecutor {
    override fun start(now: Long): ActionUpdate = tick(now)

    override fun tick(now: Long): ActionUpdate {
        hand.man()
        return ActionUpdate.Running
    }

    override fun suspend(now: Long, reason: String) = hand.release()

    /**
     * Nothing to restore here; the next tick's man takes the claim again.
     */
    override fun resume(now: Long) = Unit

    override fun cancel(now: Long, reason: String) = hand.release()
}

/*
 * Reports an area-control task as running until the world has an area clock for the task's
 * operation and that clock is completed. It then completes with occupied-and-inspected evidence
 * stamped at the current tick.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.AreaControlTask

class AreaControlExecution(
    private val world: NativeTactics.World,
    private val task: AreaControlTask,
) : ActionExecution {

    private fun update(now: Long): ActionUpdate {
        val clock = world.areaClocks[task.operation]
        return if (clock != null && clock.completed) {
            ActionUpdate.Completed(listOf(ActionEvidence("occupied_and_inspected_area", now)))
        } else {
            ActionUpdate.Running
        }
    }

    /**
     * Start and tick share the same poll, so a clock that is already complete finishes the action
     * on start; suspend, resume and cancel keep no state.
     */
    override fun start(now: Long) = update(now)

    override fun tick(now: Long) = update(now)

    override fun suspend(now: Long, reason: String) = Unit

    override fun resume(now: Long) = Unit

    override fun cancel(now: Long, reason: String) = Unit
}

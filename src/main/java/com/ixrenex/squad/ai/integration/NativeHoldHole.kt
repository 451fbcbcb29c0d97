package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.entity.NpcEntity

/** Holds the hole: stops moving, records the health at the start and then keeps running. */
internal class NativeHoldHole(
    private val npc: NpcEntity,
    private val state: CoverState,
) : ActionExecution, PlanExecutor {
    override fun start(now: Long): ActionUpdate {
        npc.navigation.stop()
        // Overwrites the health recorded by the dig with the health when holding starts.
        state.healthAtDig = npc.health
        return ActionUpdate.Running
    }

    /**
     * Never finishes on its own; the empty suspend, resume and cancel leave nothing to undo.
     */
    override fun tick(now: Long): ActionUpdate = ActionUpdate.Running

    override fun suspend(now: Long, reason: String) {}
    override fun resume(now: Long) {}
    override fun cancel(now: Long, reason: String) {}
}

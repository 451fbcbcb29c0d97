/*
 * Drives an NPC out of a dug-in hole. Start releases the DUG_IN activity, sends the NPC walking to
 * the hole's exit when CoverMechanics finds one, and sets a deadline EXIT_CHECK_TICKS ahead. Each
 * tick completes once the cover state has no hole or the NPC's block y has reached the surface,
 * and it clears the hole state first. If the deadline passes while navigation is idle, a side exit
 * is dug one time.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverMechanics
import net.minecraft.server.level.ServerLevel

internal class NativeLeaveHole(
    private val npc: NpcEntity,
    private val state: CoverState,
) : ActionExecution, PlanExecutor {

    private var until = 0
    private var dugOut = false
    private val finish = Finish()

    override fun start(now: Long): ActionUpdate {
        npc.release(NpcActivity.DUG_IN, state)
        until = npc.tickCount + EXIT_CHECK_TICKS
        val level = npc.level() as? ServerLevel
        val hole = state.hole
        if (level != null && hole != null) {
            CoverMechanics.holeExit(level, hole)?.let { npc.walkTo(it) }
        }
        // Start runs a tick straight away, so an NPC already at the surface completes on start.
        return tick(now)
    }

    override fun tick(now: Long): ActionUpdate {
        // Any non-null update from finish.ready() is returned at once, ahead of the hole checks.
        finish.ready()?.let { return it }
        val hole = state.hole
        if (hole == null || npc.blockPosition().y >= state.surface) {
            state.leftHole()
            return finish.now("out_of_hole", now)
        }
        // Example: started at tickCount 100, until is 160; from tick 160 on, once navigation is
        // done, the side exit is dug, and dugOut limits this to one attempt even when no server
        // level was available.
        if (npc.tickCount >= until && !dugOut && npc.navigation.isDone) {
            val level = npc.level() as? ServerLevel
            if (level != null) CoverMechanics.digSideExit(npc, level, hole)
            dugOut = true
        }
        return ActionUpdate.Running
    }

    override fun suspend(now: Long, reason: String) = Unit

    override fun resume(now: Long) = Unit

    override fun cancel(now: Long, reason: String) = Unit

    private companion object {
        // Ticks allowed to walk to the hole's exit before a side exit is dug
        const val EXIT_CHECK_TICKS = 60
    }
}

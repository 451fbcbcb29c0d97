package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.DigIn
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverMechanics
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

/**
 * DigIn action: breaks the block below where the NPC stands, taking 70 ticks of
 * work. It also anchors the new hole's level and records the state later behaviour
 * reads. A displaced NPC cancels the breaking, because its foot block is what it breaks.
 */
internal class NativeDig(
    private val dig: DigIn,
    npc: NpcEntity,
    private val state: CoverState,
) : CoverAction(npc) {

    private var column: BlockPos? = null
    private var block: BlockPos? = null
    private var left = 0

    override fun start(now: Long): ActionUpdate {
        npc.navigation.stop()
        claim.take(NpcActivity.COVER)
        val at = npc.blockPosition()
        column = at
        // The block under the feet is broken, so the NPC sinks into its own column.
        block = at.below()
        // Decremented before the test, so the block breaks on the 70th tick.
        left = 70
        (npc.level() as? ServerLevel)?.let { level ->
            CoverMechanics.markCoverChoice(level, at, CoverMechanics.BROWN)
        }
        return ActionUpdate.Running
    }

    override fun tick(now: Long): ActionUpdate {
        finished()?.let { return it }
        val level = npc.level() as? ServerLevel ?: return ActionUpdate.Failed("no_level")
        val site = column ?: return ActionUpdate.Failed("no_dig_site")
        val floor = block ?: return ActionUpdate.Failed("no_dig_site")
        // Only x and z count as displacement; a change in y does not fail the dig.
        if (npc.blockPosition().x != site.x || npc.blockPosition().z != site.z) {
            // Progress -1 removes the crack overlay before failing.
            level.destroyBlockProgress(npc.id, floor, -1)
            return ActionUpdate.Failed("displaced")
        }
        if (--left > 0) {
            // Crack overlay grows as the dig progresses.
            level.destroyBlockProgress(npc.id, floor, (CRACK_STAGES - CRACK_STAGES * left / 70).coerceIn(0, CRACK_STAGES))
            return ActionUpdate.Running
        }
        level.destroyBlockProgress(npc.id, floor, -1)
        level.destroyBlock(floor, false, npc, DESTROY_UPDATE_LIMIT)
        state.hole = site
        // Surface is set only on the first dig, so deeper digs keep the original ground level.
        if (dig.number == 0) state.surface = site.y
        state.digs = dig.number + 1
        state.healthAtDig = npc.health
        CoverMechanics.maybeThrowGrenadeOnceDugIn(npc, level)
        // COVER is dropped before DUG_IN is claimed with the same state.
        claim.drop(NpcActivity.COVER)
        npc.claim(NpcActivity.DUG_IN, state)
        return finish.now("dug", now)
    }

    override fun release(paused: Boolean) {
        val floor = block ?: return
        (npc.level() as? ServerLevel)?.destroyBlockProgress(npc.id, floor, -1)
    }

    private companion object {
        /** Destroy stages used for digging crack overlays. */
        const val CRACK_STAGES = 9

        /** Update limit passed to destroyBlock. */
        const val DESTROY_UPDATE_LIMIT = 512
    }
}

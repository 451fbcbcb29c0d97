package com.ixrenex.squad.entity.ai

import net.minecraft.world.level.block.TrapDoorBlock
import net.minecraft.world.level.block.state.BlockState

/** Hatches: trapdoors that may close the top of a ladder shaft. */
object Hatches {
    fun isTrapdoor(state: BlockState): Boolean = state.block is TrapDoorBlock
}

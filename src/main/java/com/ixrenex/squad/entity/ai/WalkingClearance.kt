/*
 * Two geometry helpers for walking: a leaves check by block tag, and the box a walker of a given
 * size fills when centred in a cell.
 */
package com.ixrenex.squad.entity.ai

import net.minecraft.tags.BlockTags
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/** The room a walking body needs: what it may not stand on, and the box it fills at a cell. */
object WalkingClearance {
    /** Leaves, which hold no walker. */
    fun leaves(state: BlockState): Boolean = state.`is`(BlockTags.LEAVES)

    /** The body of a [width] by [height] walker standing at [floorY], centred on cell ([x], [z]). */
    fun body(x: Int, floorY: Double, z: Int, width: Float, height: Float): AABB {
        // Example: width 0.6 gives half 0.3, so at cell x 10 the box runs from 10.2 to 10.8.
        val half = width / 2.0
        return AABB(x + 0.5 - half, floorY, z + 0.5 - half, x + 0.5 + half, floorY + height, z + 0.5 + half)
    }
}

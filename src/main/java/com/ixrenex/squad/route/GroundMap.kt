/*
 * Holds a per-block true/false map that clearAll empties in full.
 */
package com.ixrenex.squad.route

import net.minecraft.core.BlockPos

/** Remembered ground surveys of the route planning, by block; dropped when the server stops. */
object GroundMap {
    private val ground = HashMap<BlockPos, Boolean>()

    fun clearAll() {
        ground.clear()
    }
}

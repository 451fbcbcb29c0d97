/*
 * Holds per-block boolean water survey results, which clearAll empties.
 */
package com.ixrenex.squad.vehicle

import net.minecraft.core.BlockPos

/** Remembered water surveys of the crossing searches, by block; dropped when the server stops. */
object WaterMap {
    private val water = HashMap<BlockPos, Boolean>()

    fun clearAll() {
        water.clear()
    }
}

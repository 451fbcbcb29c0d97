/*
 * Collects points per player between start and finish; add and finish do nothing without a start,
 * and nothing is saved, so clearAll or a restart loses every unfinished route.
 */
package com.ixrenex.squad.squad

import net.minecraft.core.BlockPos
import java.util.UUID

/** The patrol routes players are recording, point by point, by player id; held in memory only. */
object RouteRecording {
    private val recording = HashMap<UUID, MutableList<BlockPos>>()

    /** Starts a new recording for [player], dropping one under way. */
    fun start(player: UUID) {
        recording[player] = ArrayList()
    }

    /** Adds [pos] to [player]'s recording and returns how many points it holds; 0 when none is under way. */
    fun add(player: UUID, pos: BlockPos): Int {
        val points = recording[player] ?: return 0
        points.add(pos)
        // The count after adding, so the third point added returns 3.
        return points.size
    }

    /** Ends [player]'s recording and hands over its points; null when none is under way. */
    fun finish(player: UUID): List<BlockPos>? = recording.remove(player)

    /** Drops the route [player] is recording, if any. */
    fun cancel(player: UUID) {
        recording.remove(player)
    }

    fun clearAll() {
        recording.clear()
    }
}

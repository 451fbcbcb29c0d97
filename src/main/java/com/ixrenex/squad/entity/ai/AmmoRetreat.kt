package com.ixrenex.squad.entity.ai

import net.minecraft.world.phys.Vec3
import java.util.UUID

class AmmoRetreat {

    var origin: Vec3? = null
        private set
    private var started: Long = 0L
    private var squad: UUID? = null
    private var stamp: Int? = null
    var holding = false
        private set

    // starts a new retreat unless one is already active for the same squad and stamp
    fun begin(position: Vec3, now: Long, squad: UUID?, stamp: Int?): Boolean {
        // A repeat call for the same squad and stamp keeps the first start time, so MAX_TICKS
        // counts from the first call. Two nulls count as a match.
        if (origin != null && this.squad == squad && this.stamp == stamp) return false
        origin = position
        started = now
        this.squad = squad
        this.stamp = stamp
        holding = false
        return true
    }

    // a point is allowed when it lies within RADIUS horizontally and 12 blocks vertically of the origin
    fun permits(point: Vec3): Boolean {
        val home = origin ?: return false
        return point.subtract(home).horizontalDistance() <= RADIUS &&
            kotlin.math.abs(point.y - home.y) <= 12.0
    }

    // done once holding, after MAX_TICKS, or when 30 blocks away from the origin
    fun exhausted(position: Vec3, now: Long): Boolean {
        if (holding || now - started >= MAX_TICKS) return true
        val home = origin
        return home != null && position.subtract(home).horizontalDistance() >= 30.0
    }

    fun hold() {
        holding = true
    }

    fun reset() {
        // Clearing origin is enough for the next begin to start fresh, even with the same squad
        // and stamp.
        origin = null
        holding = false
    }

    companion object {
        const val RADIUS = 32.0
        const val MAX_TICKS = 200L
    }
}

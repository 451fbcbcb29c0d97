/*
 * Plain coordinates with distance helpers: distanceTo measures straight across all three axes, and
 * horizontalDistanceSquared measures flat, with no root taken.
 */
package com.ixrenex.squad.ai.coordination

/** A point in the world, free of the game's own vector type, so the planner runs without a level. */
data class Point3(val x: Double, val y: Double, val z: Double) {
    fun distanceTo(other: Point3): Double {
        val dx = x - other.x
        val dy = y - other.y
        val dz = z - other.z
        return kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** Squared distance on the ground plane, the height left out. */
    fun horizontalDistanceSquared(other: Point3): Double {
        val dx = x - other.x
        val dz = z - other.z
        // Points 3 apart in x and 4 in z give 25, not 5.
        return dx * dx + dz * dz
    }
}

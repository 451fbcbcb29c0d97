/*
 * Vertical cylinder test: a point is inside when horizontally within radius and vertically within
 * verticalTolerance of the center.
 */
package com.ixrenex.squad.ai.coordination

import kotlin.math.abs

data class EntryArea(
    val center: Point3,
    val radius: Double,
    val verticalTolerance: Double
) {
    init {
        require(
            radius.isFinite() && radius > 0.0 &&
                verticalTolerance.isFinite() && verticalTolerance >= 0.0
        )
    }

    /**
     * Compares squared distances, so radius 3 accepts a squared horizontal distance up to 9.
     */
    fun contains(position: Point3): Boolean {
        return center.horizontalDistanceSquared(position) <= radius * radius &&
            abs(center.y - position.y) <= verticalTolerance
    }
}

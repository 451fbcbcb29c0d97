/*
 * Gives each follower a slot from his index. Behind a moving leader, the slots form a column of
 * pairs along the leader's heading. Otherwise they form rings of eight around him. A heading of
 * near-zero length falls back to the rings, and every slot keeps the leader's height.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Where each member stands under a follow order: in a column of twos behind a moving leader, in a
 * ring around him once he stops.
 */
object FollowFormation {
    /** Distance from the leader to the first pair of the column. */
    private const val COLUMN_START = 3.0

    /** Distance between pairs of the column. */
    private const val COLUMN_ROW = 2.5

    /** Half the width of the column. */
    private const val COLUMN_SIDE = 1.5

    /** Radius of the first ring around a halted leader, and the step to the next ring. */
    private const val RING = 3.0

    /** Places on each ring. */
    private const val RING_PLACES = 8

    /**
     * Member [index]'s slot around [leader]. [heading] is the leader's horizontal heading (x, z);
     * null for a member the squad does not list.
     */
    fun slot(leader: Point3, heading: Pair<Double, Double>?, index: Int, moving: Boolean): Point3? {
        // A negative index yields no slot.
        if (index < 0) return null
        if (moving && heading != null) {
            val length = sqrt(heading.first * heading.first + heading.second * heading.second)
            if (length > 1e-6) {
                val fx = heading.first / length
                val fz = heading.second / length
                // Pairs share a row: indices 0 and 1 stand 3 blocks back, 2 and 3 stand 5.5 back,
                // and 4 and 5 stand 8 back.
                val back = COLUMN_START + COLUMN_ROW * (index / 2)
                val side = if (index % 2 == 0) -COLUMN_SIDE else COLUMN_SIDE
                // (fz, -fx) is the sideways unit. With heading (0, 1), index 0 stands at x + 1.5
                // and index 1 at x - 1.5, both 3 blocks behind in z.
                return Point3(leader.x - fx * back - fz * side, leader.y, leader.z - fz * back + fx * side)
            }
        }
        // Index 8 starts the second ring: index 9 stands 6 blocks out at 45 degrees.
        val radius = RING * (1 + index / RING_PLACES)
        val angle = 2.0 * Math.PI * (index % RING_PLACES) / RING_PLACES
        return Point3(leader.x + cos(angle) * radius, leader.y, leader.z + sin(angle) * radius)
    }
}

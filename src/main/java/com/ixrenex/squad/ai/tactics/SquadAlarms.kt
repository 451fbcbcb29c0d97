package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.floor

/**
 * The squad's points of interest: noises heard that still want a look, and points already checked.
 *
 * Heard points are snapped to a [GRID] cell and kept for [HEARD_TICKS]; checked points are kept for
 * [CHECKED_TICKS]. Checking a point clears every heard cell within [CHECKED_RADIUS] of it, and a heard
 * cell near a checked point is not offered again unless it is marked to be walked to.
 */
class SquadAlarms {

    /**
     * Kept in insertion order, newest last; pending reads it backwards to find the newest heard
     * cell first.
     */
    private val heard = LinkedHashMap<Point3, Long>()
    private val checked = HashMap<Point3, Long>()

    /** The heard cells marked to be walked to, a subset of the heard ones. */
    private val walkTo = HashSet<Point3>()

    /** A noise heard at [at], optionally marked to be walked to. */
    fun heard(at: Point3, now: Long, walk: Boolean = false) {
        val point = snap(at)
        // Removing first moves a re-heard cell to the end, because a plain put on an existing key
        // keeps its old position.
        heard.remove(point)
        heard[point] = now
        if (walk) {
            walkTo.add(point)
        }
    }

    /** Whether [spot] is marked to be walked to. */
    fun walkTo(spot: Point3): Boolean = spot in walkTo

    /** A point checked, clearing the heard cells near it. */
    fun checked(at: Point3, now: Long) {
        checked[snap(at)] = now
        // Distance is measured from the unsnapped point, within CHECKED_RADIUS (16).
        heard.keys.removeIf { it.near(at) }
        // Keeps walkTo a subset of the heard cells.
        walkTo.retainAll(heard.keys)
    }

    /** Drops every heard point; checked points are kept. */
    fun forget() {
        heard.clear()
        walkTo.clear()
    }

    /**
     * The point to walk to, if any: the newest heard cell that is either marked to be walked to or not
     * near a checked point, and, where a [reach] is given, within that horizontal distance of [anchor].
     */
    fun pending(now: Long, anchor: Point3, reach: Double?): Point3? {
        // Expiry happens only here, and the test is strict, so a cell heard exactly HEARD_TICKS
        // (600) ago is still offered.
        heard.values.removeIf { now - it > HEARD_TICKS }
        walkTo.retainAll(heard.keys)
        checked.values.removeIf { now - it > CHECKED_TICKS }
        // Reversed so the newest heard cell that qualifies wins.
        return heard.keys.reversed().firstOrNull { point ->
            (point in walkTo || checked.keys.none { it.near(point) }) &&
                (reach == null || point.horizontalDistanceSquared(anchor) <= reach * reach)
        }
    }

    /** Horizontally within [CHECKED_RADIUS] of [other]. */
    private fun Point3.near(other: Point3): Boolean = horizontalDistanceSquared(other) <= CHECKED_RADIUS * CHECKED_RADIUS

    /** X and Z snapped to the centre of their [GRID] cell; Y is kept. */
    private fun snap(at: Point3): Point3 = Point3(cell(at.x), at.y, cell(at.z))

    /**
     * Uses floor, so negatives snap downwards: 13 gives 8 + 4 = 12, and -3 gives -8 + 4 = -4.
     */
    private fun cell(value: Double): Double = floor(value / GRID) * GRID + GRID / 2

    companion object {

        /** Size of the cells heard points are snapped to. */
        const val GRID = 8.0

        /** How long a heard point is remembered. */
        const val HEARD_TICKS = 30 * 20L

        /** How long a checked point is remembered. */
        const val CHECKED_TICKS = 60 * 20L

        /** A noise this near a checked point is not offered again. */
        const val CHECKED_RADIUS = GRID * 2

        const val ARRIVAL = 10.0
    }
}

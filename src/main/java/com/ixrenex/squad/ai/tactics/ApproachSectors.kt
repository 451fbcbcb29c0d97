package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin

/**
 * Assigns groups to approach sectors around an objective.
 *
 * Sectors are fixed offsets from the **head-on bearing**, which is
 * latched at first contact and not re-read afterwards.  A group can be
 * steered off its sector and restored to it later, or refuse its
 * sector and move to the nearest sector it has not refused.
 */
class ApproachSectors<K> {
    /** The head-on bearing once first contact latches it, null before. */
    var headOnBearing: Double? = null
        private set

    /** Committed offset per group, relative to the head-on bearing. */
    private val offsets = LinkedHashMap<K, Double>()

    /** Offset a steered group returns to on [restore]. */
    private val home = HashMap<K, Double>()

    /** Sectors a group refused, so re-sorting cannot assign them again. */
    private val refusedOffsets = HashMap<K, MutableSet<Double>>()

    /**
     * Absolute bearings around [objective] for [groups].
     * Empty before first contact.
     */
    fun bearings(
        objective: Point3,
        groups: Map<K, Point3>,
        contact: Boolean,
        pinning: K? = null,
    ): Map<K, Double> {
        if (groups.isEmpty()) return emptyMap()
        // Drops state for groups that are no longer present.
        offsets.keys.retainAll(groups.keys)
        home.keys.retainAll(groups.keys)
        refusedOffsets.keys.retainAll(groups.keys)

        if (headOnBearing == null) {
            // Latch the axis on first contact; only the pinning group stands there.
            if (!contact) return emptyMap()
            val hub = pinning?.takeIf { it in groups } ?: objective.let { o -> groups.minBy { distance(it.value, o) }.key }
            headOnBearing = bearing(objective, groups.getValue(hub))
            offsets[hub] = 0.0
        }
        // Non-null here: it was latched above or on an earlier call.
        val head = headOnBearing!!

        // No group holds the direct line: give it to the pinning group,
        // or else to the nearest unassigned group.
        if (offsets.values.none { it == 0.0 }) {
            val delegate = pinning?.takeIf { it in groups && it !in offsets }
                ?: groups.keys
                    .filter { it !in offsets }
                    .minByOrNull { distance(groups.getValue(it), objective) }
            delegate?.let { offsets[it] = 0.0 }
        }

        val joining = groups.keys.filter { it !in offsets }
        val stands = joining.associateWith { group ->
            normalize(bearing(objective, groups.getValue(group)) - head)
        }
        offsets += assign(joining, stands)

        // Every live angle rides the single head-on bearing.
        return offsets.mapValues { (_, offset) -> normalize(head + offset) }
    }

    /**
     * Overrides the offset of [group], remembering its sector for
     * [restore].  Ignored for the direct-line group, for offsets beyond
     * a right angle, and for groups that have refused a sector.
     */
    fun steer(group: K, offset: Double) {
        val current = offsets[group] ?: return
        // A group that refused a sector is not steered, so a steer cannot undo its re-sort.
        if (current == 0.0 || abs(offset) > PI / 2 || group in refusedOffsets) return
        home.putIfAbsent(group, current)
        offsets[group] = offset
    }

    /**
     * The group cannot take its sector.  Re-sort it to the nearest
     * sector it has not refused and return the new bearing, or null
     * when it holds no offset, the head-on bearing is not latched yet,
     * or it holds the direct line.
     */
    fun refuse(
        group: K,
        objective: Point3,
        at: Point3,
    ): Double? {
        val current = offsets[group] ?: return null
        val head = headOnBearing ?: return null
        if (current == 0.0) return null  // the direct-line group cannot refuse
        val refused = refusedOffsets.getOrPut(group) { mutableSetOf() }
        refused += home[group] ?: current
        // Drops any steer home so that restore cannot put the group back on a refused sector.
        home.remove(group)
        val stands = normalize(bearing(objective, at) - head)
        // 0.0 is never added to a refused set, so this list is never empty and minBy cannot throw.
        // A group that refused both flanks falls back to the direct line.
        val chosen = SECTORS.filter { it !in refused }
            .minBy { abs(normalize(it - stands)) }
        offsets[group] = chosen
        return normalize(head + chosen)
    }

    /** Puts a steered [group] back on the offset it held before [steer]. */
    fun restore(group: K) {
        home.remove(group)?.let { offsets[group] = it }
    }

    /**
     * Assigns each joining group a sector, filling the sectors evenly up
     * to the fullest one.  Slot k of the ring is SECTORS[k]; index 0 is
     * the direct line.
     */
    private fun assign(
        joining: List<K>,
        stands: Map<K, Double>,
    ): Map<K, Double> {
        if (joining.isEmpty()) return emptyMap()
        // Exact matches only, so steered offsets fill no sector.
        val counts = SECTORS.map { sector -> offsets.values.count { it == sector } }
        // The smallest per-sector cap, at least the fullest sector's count, whose spare room fits
        // all joiners. Counts [1,0,0] with 4 joiners: a cap of 1 leaves room for 2, so it grows to
        // 2, which leaves room for 5. Each pass adds at least one slot of room, so joining.size
        // passes are enough.
        val perSlot = joining.indices.fold(counts.max()) { per, _ ->
            if (counts.sumOf { per - it } >= joining.size) per else per + 1
        }
        val turn = joining.indices.map { i ->
            SECTORS.indices.map { k -> abs(normalize(SECTORS[k] - stands.getValue(joining[i]))) }
        }
        // Slot k can take perSlot - counts[k] more groups; the solver
        // picks the slot of each joining group.
        val slotOf = SectorFill(counts.map { perSlot - it }, turn).choose()
        return joining.indices.associate { i -> joining[i] to SECTORS[slotOf[i]] }
    }

    companion object {
        /** Angle of each flank sector off the head-on bearing. */
        const val FLANK_ANGLE = PI / 3

        /** Fixed sector spread off the head-on bearing: direct line and both flanks. */
        private val SECTORS = listOf(0.0, FLANK_ANGLE, -FLANK_ANGLE)

        /** Angular step between successive arc waypoints. */
        const val ARC_STEP = PI / 6

        /** Clearance added to the standoff radius for arc waypoints, in world units. */
        const val ARC_MARGIN = 12.0

        /** Angular slack before a group counts as off its line. */
        private const val ARC_TOLERANCE = PI / 18

        /** Additional angular slack for [arcWaypoint] when a group resumes its arc. */
        const val ARC_RESUME_SLACK = PI / 12

        /** Minimum group size. */
        const val MIN_GROUP = 3

        /** The next waypoint on the arc from [from] toward [bearing]
         *  around [objective]; null once the group is on its line. */
        fun arcWaypoint(
            objective: Point3,
            from: Point3,
            bearing: Double,
            radius: Double,
            slack: Double = 0.0,
        ): Point3? {
            val error = normalize(bearing - bearing(objective, from))
            // Approach only once more than one step beyond the slack. With ARC_TOLERANCE 10° and
            // ARC_STEP 30°, an error of 90° gives ceil(80/30) - 1 = 2 steps, but 40° gives 0 and
            // returns null.
            val steps = ceil((abs(error) - ARC_TOLERANCE - slack) / ARC_STEP).toInt() - 1
            if (steps <= 0) return null  // on its line
            // The waypoint lies steps * ARC_STEP short of the target bearing, on the side the
            // group is coming from, so each call moves it about one step along the arc.
            val waypointBearing = bearing - sign(error) * steps * ARC_STEP
            // Never closer than radius + ARC_MARGIN; a group already farther out keeps its own
            // distance.
            val standoff = max(radius + ARC_MARGIN, distance(objective, from))
            return Point3(
                objective.x + cos(waypointBearing) * standoff,
                from.y,
                objective.z + sin(waypointBearing) * standoff,
            )
        }

        /** Remaining angle between a group's bearing and [bearing]; 0 = on line. */
        fun toGo(
            objective: Point3,
            from: Point3,
            bearing: Double,
        ): Double = abs(normalize(bearing - bearing(objective, from)))

        private fun bearing(
            from: Point3,
            to: Point3,
        ) = atan2(to.z - from.z, to.x - from.x)

        private fun distance(
            a: Point3,
            b: Point3,
        ) = hypot(a.x - b.x, a.z - b.z)

        private fun normalize(angle: Double): Double {
            // Kotlin's % keeps the sign of the dividend. The result lies within (-2π, 2π) and is
            // then folded into [-π, π].
            var a = angle % (2 * PI)
            if (a > PI) a -= 2 * PI
            if (a < -PI) a += 2 * PI
            return a
        }
    }
}

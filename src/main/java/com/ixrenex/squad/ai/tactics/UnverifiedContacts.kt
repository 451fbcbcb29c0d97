package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.sqrt

/**
 * Contact-watch policy. A remembered contact expires after FAR_TICKS when the
 * objective is distant and after NEAR_TICKS when it is close. Up to SCOUTS
 * members, preferring the current scouts and then the closest, perform the
 * inspection.
 */
internal object UnverifiedContacts {
    const val SCOUTS = 2
    const val NEAR_TICKS = 120 * 20L
    const val FAR_TICKS = 30 * 20L
    const val SCOUT_RADIUS = 64.0

    /**
     * Beyond 48 a contact lasts FAR_TICKS (600), at 48 or nearer NEAR_TICKS (2400); reaching the
     * limit exactly still counts as live.
     */
    fun expired(distanceToObjective: Double, ticksUnseen: Long): Boolean =
        ticksUnseen > if (distanceToObjective > 48.0) FAR_TICKS else NEAR_TICKS

    /**
     * Nearest remembered point within SCOUT_RADIUS horizontally; null when none qualifies,
     * including an empty collection.
     */
    fun scoutTarget(anchor: Point3, remembered: Collection<Point3>): Point3? =
        remembered
            .map { it to sqrt(it.horizontalDistanceSquared(anchor)) }
            .filter { (_, distance) -> distance <= SCOUT_RADIUS }
            .minByOrNull { (_, distance) -> distance }
            ?.first

    fun inspectTarget(
        busy: Boolean,
        anchor: () -> Point3,
        remembered: Collection<Point3>,
        alarm: Point3?,
        activeAttackObjective: Point3?,
    ): Point3? = when {
        busy -> null
        // The anchor is only computed when the squad is not busy.
        else -> scoutTarget(anchor(), remembered) ?: alarm ?: activeAttackObjective
    }

    fun inspectAnchor(areaObjective: Point3?, orderObjective: Point3?, centre: Point3): Point3 =
        areaObjective ?: orderObjective ?: centre

    fun scouts(candidates: List<Pair<UUID, Point3>>, current: Set<UUID>, inspect: Point3?): Set<UUID> {
        if (inspect == null) return emptySet()
        return candidates
            .sortedWith(
                compareBy<Pair<UUID, Point3>> { it.first !in current }
                    .thenBy { it.second.distanceTo(inspect) },
            )
            .take(SCOUTS)
            .map { it.first }
            .toHashSet()
    }
}

/*
 * Assigns each actor a duty and a world position on a front that faces the enemy. propose first
 * derives a forward axis, either from the sector bearing or from the group centre toward focus. It
 * measures the enemies along and across that axis, then sizes the moving, firing and rear-guard
 * groups. Actors are interleaved across squads and handed out in that order, MOVE before FIRE, and
 * whoever is left becomes rear guard. Each group gets slots in depth and lateral coordinates,
 * which are then converted back into world points around the anchor.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Enemy-relative front geometry for a group of actors. */
object OperationFront {
    private const val SPACING = 4.0
    private const val ROW_DEPTH = 6.0

    fun propose(
        actors: List<FormationActor>,
        enemies: List<Point3>,
        focus: Point3?,
        priorDuties: Map<UUID, CombatDuty> = emptyMap(),
        sector: FrontSector? = null,
    ): Map<UUID, FrontProposal> {
        if (actors.isEmpty()) return emptyMap()
        // Duplicate ids throw IllegalArgumentException, since every result is keyed by id.
        require(actors.map { it.id }.distinct().size == actors.size)
        val bearing = sector?.bearing
        val center = Point3(
            actors.map { it.position.x }.average(),
            actors.map { it.position.y }.average(),
            actors.map { it.position.z }.average(),
        )
        // With no bearing and no focus the direction is (0, 1), because rawZ becomes centre.z + 1
        // minus centre.z.
        val rawX = if (bearing != null) -cos(bearing) else (focus?.x ?: center.x) - center.x
        val rawZ = if (bearing != null) -sin(bearing) else (focus?.z ?: center.z + 1) - center.z
        val rawLength = hypot(rawX, rawZ)
        // A direction shorter than 0.01, for example a focus sitting on the centre, falls back to
        // the unit z axis.
        val fx = if (rawLength > 0.01) rawX / rawLength else 0.0
        val fz = if (rawLength > 0.01) rawZ / rawLength else 1.0
        val sx = -fz
        val sz = fx
        val anchor = focus ?: center
        fun lateral(point: Point3) = (point.x - anchor.x) * sx + (point.z - anchor.z) * sz
        fun enemyProjection(point: Point3) = (point.x - anchor.x) * fx + (point.z - anchor.z) * fz
        val enemyLimits = enemies.map(::lateral)
        val enemyMin = enemyLimits.minOrNull() ?: 0.0
        val enemyMax = enemyLimits.maxOrNull() ?: 0.0
        // Only a sector bearing shifts the front: it moves to the lowest enemy forward projection,
        // and never ahead of the anchor.
        val enemyDepth = when {
            bearing == null -> 0.0
            else -> min(0.0, enemies.minOfOrNull(::enemyProjection) ?: 0.0)
        }
        val enemyWidth = max(48.0, enemyMax - enemyMin + SPACING * 6)
        // Example: a span of 48 gives ceil(16) = 16 columns, capped at the actor count.
        val width = min(actors.size, max(1, ceil(enemyWidth / 3).toInt()))
        val reserve = min(actors.size, max(1, actors.size / 3))
        // Example with ten actors and width 10: reserve is 3, front is min(7, 20) = 7, and support
        // is min(3, max(3, 3)) = 3, so no actor is left for rear guard.
        val front = min(actors.size - reserve, ceil((width * 2 * (sector?.share ?: 1.0))).toInt())
        val support = min(actors.size - front, max(reserve, front / 2))
        // Within a squad, a shorter engagement distance comes first, then the actor whose
        // projection minus enemyDepth is closest to minus its engagement distance.
        val bySquad = actors.groupBy { it.squad }.toSortedMap(compareBy { it.toString() }).values
            .map { squad -> squad.sortedWith(compareBy<FormationActor> { it.engagementDistance }
                .thenBy { kotlin.math.abs(enemyProjection(it.position) - enemyDepth + it.engagementDistance) }
                .thenBy { it.id.toString() }) }
        // Round-robin across squads, so each squad's first member comes before any squad's second.
        val ordered = buildList {
            val depth = bySquad.maxOf { it.size }
            repeat(depth) { round -> bySquad.forEach { squad -> squad.getOrNull(round)?.let(::add) } }
        }.toMutableList()
        // sortedBy is stable, so actors that held this duty lead, then those with no prior duty,
        // then the rest, and each tier keeps the squad interleave. Picked actors are removed, so
        // later calls cannot take them again.
        fun take(duty: CombatDuty, count: Int): List<FormationActor> {
            val selected = ordered.sortedBy {
                when (priorDuties[it.id]) { duty -> 0; null -> 1; else -> 2 }
            }.take(count)
            val selectedIds = selected.map { it.id }.toHashSet()
            ordered.removeIf { it.id in selectedIds }
            return selected
        }
        // Lateral offset at targetDepth on the line from the nearest enemy edge (depth 0)
        // through sourceLateral at sourceDepth.
        fun lateralAtDepth(
            sourceLateral: Double,
            sourceDepth: Double,
            targetDepth: Double,
        ): Double {
            if ((targetDepth >= sourceDepth) || (enemyMin <= sourceLateral && sourceLateral <= enemyMax)) {
                return sourceLateral
            }
            // Example: enemyMax 10, source lateral 20 at depth -10, target depth -16. Alpha is
            // 0.375, giving (20 - 3.75) / 0.625 = 26, which matches 10 + 10 * 1.6 along the line.
            val alpha = (sourceDepth - targetDepth) / -targetDepth
            return (sourceLateral - sourceLateral.coerceIn(enemyMin, enemyMax) * alpha) / (1 - alpha)
        }
        // MOVE picks first and FIRE picks from what remains; the rest become rear guard.
        val moving = take(CombatDuty.MOVE, front)
        val fire = take(CombatDuty.FIRE, support)
        val reserveActors = ordered.toList()
        val result = buildMap {
            val rowWidth = max(1, min(width, front))
            // Negated upper median of the movers' engagement distances, or 0 when there are no
            // movers.
            val leadingYield = -(moving.map { it.engagementDistance }.sorted().getOrNull(moving.size / 2) ?: 0.0)
            // Half the front row's width. With no movers, -SPACING places the first wing slots at
            // ±2.
            val leadingLateral = if (moving.isEmpty()) -SPACING else (rowWidth - 1) / 2.0 * SPACING
            val reserveSorted = fire.sortedWith(compareBy<FormationActor> { lateral(it.position) }.thenBy { it.id.toString() })
            // The left half is reversed so that rank 0 is the actor nearest the middle on each
            // side; an odd count puts the extra actor on the right.
            val left = reserveSorted.take(reserveSorted.size / 2).reversed()
            val right = reserveSorted.drop(reserveSorted.size / 2)
            val wingIndex = left.withIndex().associate { it.value.id to (-1 to it.index) } +
                right.withIndex().associate { it.value.id to (1 to it.index) }
            listOf(moving to CombatDuty.MOVE, fire to CombatDuty.FIRE, reserveActors to CombatDuty.REAR_GUARD)
                .forEach { (group, duty) ->
                val sorted = group.sortedWith(compareBy<FormationActor> { lateral(it.position) }.thenBy { it.id.toString() })
                sorted.forEachIndexed { index, actor ->
                    val yieldDepth: Double
                    val yieldLateral: Double
                    when (duty) {
                        CombatDuty.MOVE -> {
                            // Example: rowWidth 7 and index 9 give column 2, row 1, centered -4.
                            val column = index % rowWidth
                            val row = index / rowWidth
                            val centered = (column - (rowWidth - 1) / 2.0) * SPACING
                            // Each unit of lateral offset pulls the slot back by 0.15, which bends
                            // the row into an arc.
                            val currentDepth = -actor.engagementDistance - kotlin.math.abs(centered) * 0.15
                            val oddRow = row % 2 == 1
                            yieldDepth = if (oddRow) currentDepth - ROW_DEPTH else currentDepth
                            // Odd rows sit ROW_DEPTH further back and half a spacing aside,
                            // projected from the nearer enemy edge when they fall outside the
                            // enemy span.
                            yieldLateral = if (oddRow) lateralAtDepth(centered + SPACING / 2, currentDepth, yieldDepth) else centered
                        }
                        CombatDuty.FIRE -> {
                            val (side, rank) = wingIndex.getValue(actor.id)
                            val sourceLateral = side * (leadingLateral + SPACING * 1.5 + rank * SPACING)
                            val currentDepth = -actor.engagementDistance - kotlin.math.abs(sourceLateral) * 0.15
                            // Wing slots are laid out at the movers' median depth, then projected
                            // to each actor's own depth.
                            val sourceDepth = leadingYield - kotlin.math.abs(sourceLateral) * 0.15
                            yieldDepth = currentDepth
                            yieldLateral = if (moving.isEmpty()) sourceLateral
                                else lateralAtDepth(sourceLateral, sourceDepth, yieldDepth)
                        }
                        else -> {
                            // Rear guard fills rows of 12 spaced 3 apart, with laterals from -16.5
                            // to 16.5, starting 84 back and going 4 deeper per row.
                            yieldLateral = (index % 12 - 5.5) * 3.0
                            yieldDepth = -84.0 - (index / 12) * 4.0
                        }
                    }
                    // Slot depths are measured from the enemy depth line, and adding enemyDepth
                    // makes them relative to the anchor.
                    val worldForward = yieldDepth + enemyDepth
                    val spot = Point3(
                        anchor.x + fx * worldForward + sx * yieldLateral,
                        anchor.y,
                        anchor.z + fz * worldForward + sz * yieldLateral,
                    )
                    // Rear guard watches a point 20 behind its spot; the others watch focus, which
                    // may be null.
                    val watch = if (duty == CombatDuty.REAR_GUARD) {
                        Point3(spot.x - fx * 20.0, spot.y, spot.z - fz * 20.0)
                    } else {
                        focus
                    }
                    put(actor.id, FrontProposal(duty, spot, watch))
                }
            }
        }
        return result
    }
}

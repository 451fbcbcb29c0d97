package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import kotlin.math.hypot
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

/**
 * Screening smoke: where the smoke grenades land on a line between the squad and the enemy, and which
 * men throw them.
 *
 * This module never writes a destination, sets a floor, or recruits a follower; it only throws.
 */
object SmokeScreen {

    /** How far toward the enemy, from the thrower nearest it, the screen line sits. */
    private const val SCREEN_DISTANCE = 10.0
    /** Spacing along the line between successive smokes. */
    private const val SCREEN_SPACING = 7.0
    /** One canister per four men. */
    private const val MEN_PER_GRENADE = 4
    /** Tolerance handed to the landing check when picking a thrower. */
    private const val NEAR_POINT = 2.5

    /**
     * How many canisters to throw: one per [MEN_PER_GRENADE] men, at least one for any squad that has
     * members, none for an empty one.
     */
    internal fun grenadesFor(members: Int): Int = if (members <= 0) 0 else maxOf(1, members / MEN_PER_GRENADE)

    /** The men who can throw: alive, carrying smoke, not mounted, not mid-task. */
    internal fun throwers(holding: List<NpcEntity>): List<NpcEntity> =
        holding.filter { it.isAlive && it.smokeLeft > 0 && it.vehicle == null && !it.busyWithRole() }

    /**
     * The screen line: [count] points [SCREEN_SPACING] apart, running across the line to the enemy and
     * centred [distance] ahead of [centre]. Empty when the enemy is within a block horizontally.
     */
    internal fun screenPoints(centre: Vec3, enemy: Vec3, count: Int, distance: Double = SCREEN_DISTANCE): List<Vec3> {
        // Only the horizontal direction counts, so the line stays level whatever the height
        // difference.
        val toward = Vec3(enemy.x - centre.x, 0.0, enemy.z - centre.z)
        // Under one block apart the direction cannot be normalised meaningfully; zero or negative
        // counts also give nothing.
        if (toward.lengthSqr() < 1.0 || count <= 0) return emptyList()
        val across = toward.normalize()
        // The perpendicular in the xz plane, so the points spread sideways across the approach.
        val aside = Vec3(-across.z, 0.0, across.x)
        val middle = centre.add(across.scale(distance))
        // Offsets are centred on the middle point: count 3 gives -7, 0, 7; count 4 gives -10.5,
        // -3.5, 3.5, 10.5.
        return (0 until count).map { i -> middle.add(aside.scale((i - (count - 1) / 2.0) * SCREEN_SPACING)) }
    }

    /** A screen point, and its fallback nearer the squad. */
    data class Spot(val far: Vec3, val near: Vec3)

    /**
     * Up to [count] screen spots, middle of the line first, measured from the thrower nearest the enemy.
     * Spots within [SCREEN_SPACING] of a smoke already [thrown] are skipped.
     */
    fun lay(level: ServerLevel, holding: List<NpcEntity>, enemy: Vec3, count: Int, thrown: List<Vec3>): List<Spot> {
        /**
         * The line is measured from this man's position. With no eligible thrower there is no
         * screen at all.
         */
        val thrower = throwers(holding).minByOrNull { it.position().distanceToSqr(enemy) } ?: return emptyList()
        val squad = thrower.position()
        /**
         * Two extra candidates per smoke already thrown, so spots skipped near them can be
         * replaced. For example, count 2 with 1 thrown makes 4 points.
         */
        val want = count + 2 * thrown.size
        val far = screenPoints(squad, enemy, want).map { onGround(level, it) }
        /**
         * The same spacing at 5 blocks ahead instead of 10, so near[i] stands behind far[i].
         */
        val near = screenPoints(squad, enemy, want, SCREEN_DISTANCE - 5.0).map { onGround(level, it) }
        /**
         * The middle index of the line, such as 1.5 for 4 points. Sorting by distance from it puts
         * central spots first, and the stable sort keeps the lower index first on ties.
         */
        val centre = (want - 1) / 2.0
        /**
         * Only the far point is checked against earlier smokes, by horizontal distance.
         */
        return far.zip(near) { f, n -> Spot(f, n) }
            .withIndex()
            .filter { (_, s) -> thrown.none { flat(it, s.far) < SCREEN_SPACING } }
            .sortedBy { kotlin.math.abs(it.index - centre) }
            .take(count)
            .map { it.value }
    }

    /** Land the smoke between them and the enemy. Far point first, the near end when it cannot be thrown to. */
    fun throwAt(level: ServerLevel, holding: List<NpcEntity>, spots: List<Spot>): List<Vec3> {
        // Each man throws at most once per call, because he leaves this list after throwing.
        val free = throwers(holding).toMutableList()
        val thrown = mutableListOf<Vec3>()
        for (spot in spots) {
            // The near point is tried only when no free man can land the far one.
            val pick = listOf(spot.far, spot.near).firstNotNullOfOrNull { aim ->
                throwerFor(level, free, aim)?.let { aim to it }
            }
            if (pick == null) {
                // Used only for the log line; null when nobody is free.
                val reach = free.minOfOrNull { it.position().distanceTo(spot.far) }
                DebugFlags.log(LogGroup.RETREAT, "no throw for smoke at {}: {} men free, nearest {} blocks off",
                    spot.far, free.size, reach?.toInt())
                continue
            }
            val (aim, thrower) = pick
            Ports.grenades.throwSmoke(thrower as LivingEntity, level, aim)
            thrower.smokeLeft -= 1
            free.remove(thrower)
            // Records the point actually aimed at, far or near.
            thrown.add(aim)
            DebugFlags.log(LogGroup.RETREAT, "{} threw smoke at {} from {}", thrower.uuid, aim, thrower.position())
        }
        return thrown
    }

    /** The nearest free man who is in range of [aim] and whose grenade would land there. */
    private fun throwerFor(level: ServerLevel, free: List<NpcEntity>, aim: Vec3): NpcEntity? {
        // The closest qualifying man throws, leaving farther men for later spots.
        return free.sortedBy { it.position().distanceToSqr(aim) }.firstOrNull {
            GrenadeThrower.inRange(it.position(), aim) &&
                Ports.grenades.landing(it as LivingEntity, level, aim, Vec3.ZERO, GrenadeKind.DEFENSIVE, NEAR_POINT, false) != null
        }
    }

    /**
     * Horizontal distance; height is ignored.
     */
    private fun flat(a: Vec3, b: Vec3) = hypot(a.x - b.x, a.z - b.z)

    /** The ground at (x, z) — the heightmap, not the feet. */
    private fun onGround(level: ServerLevel, point: Vec3): Vec3 {
        // Leaves are skipped, so smoke under a canopy is placed at the ground below it.
        val y = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mth.floor(point.x),
            Mth.floor(point.z),
        ).toDouble()
        return Vec3(point.x, y, point.z)
    }
}

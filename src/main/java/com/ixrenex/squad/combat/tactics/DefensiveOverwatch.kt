/*
 * Decides whether a squad holds an area, then generates, filters and ranks candidate standing
 * spots around an anchor inside a 32-block cylinder. probes gives the first coarse sweep, and
 * refinements gives finer columns around a floor already found, both clipped by within and spread
 * over four vertical offsets. protected_ judges cover only through a caller-supplied line-blocked
 * predicate, and score combines height, distances and exposure into one number. Nothing here holds
 * state.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object DefensiveOverwatch {

    const val RADIUS = 32.0

    fun holdsArea(view: TacticalSnapshot): Boolean =
        view.order == SquadOrder.DEFEND ||
            (view.order == SquadOrder.PATROL && !view.hasPatrolRoute)

    /**
     * Horizontal and vertical offsets are checked separately, so the region is a cylinder of
     * radius 32 and height 64, not a sphere.
     */
    fun within(anchor: Vec3, point: Vec3): Boolean =
        point.subtract(anchor).horizontalDistance() <= RADIUS &&
            abs(point.y - anchor.y) <= RADIUS

    fun probes(anchor: Vec3): List<Vec3> {
        // The linked set keeps insertion order and drops columns that the inner grid repeats from
        // the outer one, such as (8,0,8).
        val columns = linkedSetOf(Vec3.ZERO)
        // An outer grid with a 4-block step keeps only points inside the disc; (32,0) stays, while
        // (28,28) is dropped because 1568 > 1024.
        for (x in -RADIUS.toInt()..RADIUS.toInt() step 4) {
            for (z in -RADIUS.toInt()..RADIUS.toInt() step 4) {
                if (x * x + z * z <= RADIUS * RADIUS) columns += Vec3(x.toDouble(), 0.0, z.toDouble())
            }
        }
        // A dense 2-block grid near the anchor gives finer choices close in.
        for (x in -8..8 step 2) {
            for (z in -8..8 step 2) columns += Vec3(x.toDouble(), 0.0, z.toDouble())
        }
        return columns.flatMap { column ->
            listOf(24.0, 8.0, -8.0, -24.0).map { anchor.add(column).add(0.0, it, 0.0) }
        }
    }

    fun refinements(anchor: Vec3, floor: Vec3): List<Vec3> =
        (-2..2)
            .flatMap { x -> (-2..2).map { z -> Vec3(floor.x + x, anchor.y, floor.z + z) } }
            .filter { within(anchor, it) }
            .flatMap { column ->
                listOf(24.0, 8.0, -8.0, -24.0).map { column.add(0.0, it, 0.0) }
            }

    fun protected_(
        point: Vec3,
        eyeHeight: Double,
        focus: Vec3?,
        blocked: (Vec3, Vec3) -> Boolean,
    ): Boolean {
        val body = point.add(0.0, 0.9, 0.0)
        val eye = point.add(0.0, eyeHeight, 0.0)
        if (focus != null) {
            val enemyEye = focus.add(0.0, 1.5, 0.0)
            return !blocked(eye, enemyEye) && nearbyCover(point, enemyEye, blocked)
        }
        // Eight rays at 45° steps, each 2.5 long; at least two must hit cover at body height, and
        // at least one of those must stay open from the eye for 15 blocks.
        val rays = (0..7)
            .map { index ->
                val angle = Math.PI * index / 4.0
                Vec3(cos(angle), 0.0, sin(angle)).scale(2.5)
            }
            .filter { ray -> blocked(body, body.add(ray)) }
        return rays.size >= 2 && rays.any { ray ->
            !blocked(eye, eye.add(ray.scale(6.0)))
        }
    }

    fun nearbyCover(point: Vec3, enemyEye: Vec3, blocked: (Vec3, Vec3) -> Boolean): Boolean {
        val body = point.add(0.0, 0.9, 0.0)
        val toward = enemyEye.subtract(body).normalize().scale(2.5)
        return blocked(body, body.add(toward))
    }

    /**
     * Height dominates: one block higher lowers the score by 1000, so a point 10 blocks farther
     * from the anchor but one block higher still ends about 990 lower; each unit of exposure adds
     * 5.
     */
    fun score(anchor: Vec3, origin: Vec3, point: Vec3, exposure: Int): Double =
        -point.y * 1_000.0 + point.distanceTo(anchor) +
            point.distanceTo(origin) * 0.2 + exposure * 5.0
}

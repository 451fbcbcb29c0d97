/*
 * Defines the area a member may hold while he recovers a firing lane: a horizontal circle of 4
 * blocks around the post, bounded to 3 blocks up or down when strict. It also provides a fixed set
 * of probe points packed around the post.
 */
package com.ixrenex.squad.combat.tactics

import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A local fire post: the small area a member keeps to while he recovers a firing lane. */
object TacticalFirePosts {
    /** Horizontal radius of a post. */
    private const val RADIUS = 4.0

    /** Height a post allows: a storey up or down. */
    private const val HEIGHT = 3.0

    /** Rings and places per ring of the dense probes. */
    private val RINGS = listOf(1.0, 2.0, 3.0)
    /**
     * Three rings of 8 places give 24 probes, 45 degrees apart.
     */
    private const val PLACES = 8

    /** Whether [point] lies on the post; [strict] also bounds the height. */
    fun withinPost(post: Vec3, point: Vec3, strict: Boolean): Boolean =
        point.subtract(post).horizontalDistanceSqr() <= RADIUS * RADIUS && (!strict || abs(point.y - post.y) <= HEIGHT)

    /** Probes packed around [post], ring by ring. */
    fun denseProbes(post: Vec3): List<Vec3> = RINGS.flatMap { radius ->
        (0 until PLACES).map { i ->
            val angle = 2.0 * Math.PI * i / PLACES
            // Probes keep the post's height and are not grounded here.
            post.add(cos(angle) * radius, 0.0, sin(angle) * radius)
        }
    }
}

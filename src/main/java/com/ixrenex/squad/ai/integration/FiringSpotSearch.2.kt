package com.ixrenex.squad.ai.integration

import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Five angles in all, 20 to 60 degrees in 10-degree steps.
 */
private const val SIDESTEP_FIRST_ANGLE = 20
private const val SIDESTEP_LAST_ANGLE = 60
private const val SIDESTEP_ANGLE_STEP = 10
private val SIDESTEP_ANGLES: List<Double> =
    (SIDESTEP_FIRST_ANGLE..SIDESTEP_LAST_ANGLE step SIDESTEP_ANGLE_STEP).map { it.toDouble() }
private const val SIDESTEP_MARGIN = 1.0
private const val SIDESTEP_REACH = 20.0

/**
 * Candidate spots swung to either side of [origin] around [centre], at widening angles, keeping [origin]'s
 * height and only those within [SIDESTEP_REACH] of [origin]. Empty when [origin] is too close to [centre].
 */
fun sidesteps(origin: Vec3, centre: Vec3): List<Vec3> {
    val away = origin.subtract(centre)
    val distance = away.horizontalDistance()
    // Below one block the facing from atan2 is meaningless, so no spots are offered.
    if (distance < SIDESTEP_MARGIN) return emptyList()
    val facing = atan2(away.z, away.x)
    // Each angle is tried on both sides before the next wider one, so nearer swings come first.
    return SIDESTEP_ANGLES.flatMap { listOf(it, -it) }.map { degrees ->
        val a = Math.toRadians(degrees)
        //  A spot swung outward by `a` is further from the centre unless we enlarge the radius.
        val radius = distance / cos(a) + SIDESTEP_MARGIN
        Vec3(centre.x + radius * cos(facing + a), origin.y, centre.z + radius * sin(facing + a))
    }.filter { it.distanceToSqr(origin) <= SIDESTEP_REACH * SIDESTEP_REACH }
}

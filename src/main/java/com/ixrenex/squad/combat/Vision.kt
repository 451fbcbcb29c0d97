package com.ixrenex.squad.combat

import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Horizontal field-of-view cone logic for NPCs. Receives only primitives (positions and the
 *  viewer's yaw) so it reads no world or entity state. */
object Vision {
    /** Total field-of-view angle in degrees. */
    const val CONE_DEGREES = 150.0

    /** Whether a close target is noticed: within 6 blocks, and either within 2.5 blocks or
     *  inside the viewer's cone. */
    fun noticesClose(viewerPos: Vec3, yaw: Float, targetPos: Vec3): Boolean {
        val dSqr = viewerPos.distanceToSqr(targetPos)
        if (dSqr > 36.0) return false
        // 6.25 = 2.5²; this close, a target is noticed whatever the facing.
        if (dSqr <= 6.25) return true
        return inCone(viewerPos, yaw, targetPos)
    }

    /** How far off the view axis a target is, normalized so 0 is dead-ahead and 1 is the
     *  cone edge or beyond. Positions are compared on the XZ plane only. */
    fun offAxis(viewerPos: Vec3, viewYawDegrees: Float, targetPos: Vec3, coneDegrees: Double = CONE_DEGREES): Double {
        val toX = targetPos.x - viewerPos.x
        val toZ = targetPos.z - viewerPos.z
        val lenSqr = toX * toX + toZ * toZ
        // A target on the viewer's own spot counts as dead-ahead.
        if (lenSqr < 1e-6) return 0.0
        val yaw = Math.toRadians(viewYawDegrees.toDouble())
        // Yaw 0 faces +Z and increases clockwise, so forward is (-sin, cos).
        val fwdX = -sin(yaw)
        val fwdZ = cos(yaw)
        // Rounding can push the dot product just past ±1, where acos returns NaN.
        val dot = ((fwdX * toX + fwdZ * toZ) / sqrt(lenSqr)).coerceIn(-1.0, 1.0)
        val angleDeg = Math.toDegrees(kotlin.math.acos(dot))
        // E.g. a 150° cone has a 75° half-angle, so a target 30° off axis gives 0.4.
        return (angleDeg / (coneDegrees / 2.0)).coerceIn(0.0, 1.0)
    }

    /** Whether [targetPos] lies inside the viewer's horizontal field-of-view cone.
     *  Positions are compared on the XZ plane only — height never affects the test. */
    fun inCone(viewerPos: Vec3, viewYawDegrees: Float, targetPos: Vec3, coneDegrees: Double = CONE_DEGREES): Boolean {
        val toX = targetPos.x - viewerPos.x
        val toZ = targetPos.z - viewerPos.z
        val lenSqr = toX * toX + toZ * toZ
        if (lenSqr < 1e-6) return true // standing on the same spot: always visible
        val yaw = Math.toRadians(viewYawDegrees.toDouble())
        val fwdX = -sin(yaw)
        val fwdZ = cos(yaw)
        val dot = (fwdX * toX + fwdZ * toZ) / sqrt(lenSqr)
        // Compares cosines rather than angles: with 150°, dot must be at least cos 75° ≈ 0.259.
        return dot >= cos(Math.toRadians(coneDegrees / 2.0))
    }
}

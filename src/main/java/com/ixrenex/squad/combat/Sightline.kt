/*
 * Low-level line tests for firing: a block ray charged to the tick's raycast budget, segment tests
 * against vehicle hulls, and the lane half-width used wherever a shot cone widens with distance.
 * ownHullInLane keeps a mounted shooter from firing through his own vehicle. vehicleHulls gathers
 * the other hulls that a lane must avoid, leaving out those the shooter or target ride or are.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.compat.VersionedClipContext
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * Raw lines of fire: block rays (charged to the tick's raycast budget) and the hulls of vehicles
 * standing in a lane.
 */
object Sightline {
    /** Whether a block collider stands between [from] and [to]; fluids are ignored. */
    fun blocked(level: Level, from: Vec3, to: Vec3, viewer: Entity): Boolean {
        (level as? ServerLevel)?.let(TickBudget::chargeRaycast)
        // Any hit type other than MISS counts as blocked, tested with the viewer's collision
        // context.
        return level.clip(VersionedClipContext(from, to, CollisionContext.of(viewer))).type != HitResult.Type.MISS
    }

    /** Whether the segment [from]→[to] passes through any of the [hulls]. */
    fun crosses(hulls: List<AABB>, from: Vec3, to: Vec3): Boolean =
        hulls.any { it.contains(from) || it.contains(to) || it.clip(from, to).isPresent }

    /**
     * Whether the shot cone of [shooter] from [eye] to [targetEye] would strike the hull of the
     * vehicle he rides; a hull the [target] rides too is his to hit.
     */
    fun ownHullInLane(shooter: NpcEntity, eye: Vec3, targetEye: Vec3, spread: Double, target: Entity): Boolean {
        // A shooter who rides nothing, or rides something the vehicle port does not count as a
        // vehicle, is never blocked by his own hull.
        val vehicle = shooter.vehicle?.takeIf { Ports.vehicles.isVehicle(it) } ?: return false
        // A target riding, or being, the same vehicle is fair to hit, so the hull does not block.
        if (target.vehicle === vehicle || target === vehicle) return false
        val hull = vehicle.boundingBox
        // A gunner whose eye is inside the hull shoots from a hatch or turret; only the part of
        // the lane after leaving it counts, which a straight lane out of a box never re-enters.
        if (hull.contains(eye)) return false
        // The hull is grown by the lane's half-width at the distance to its centre, then tested
        // against the full segment.
        val reach = eye.distanceTo(hull.center)
        return hull.inflate(laneWidth(reach, spread)).clip(eye, targetEye).isPresent
    }

    /**
     * The bounding boxes of the vehicles inside [box], except those [shooter] and [target] ride or
     * are.
     */
    fun vehicleHulls(level: Level, box: AABB, shooter: Entity, target: Entity?): List<AABB> =
        Ports.vehicles.within(level, box)
            .filter { it !== shooter.vehicle && it !== shooter && (target == null || (it !== target.vehicle && it !== target)) }
            .map { it.boundingBox }

    /**
     * Half the width of a shot lane [distance] blocks out for a weapon of [spread] (the
     * projectile inaccuracy, 0.0075 radians per unit, taken at two deviations).
     */
    internal fun laneWidth(distance: Double, spread: Double): Double = 0.3 + distance * spread * 0.015
}

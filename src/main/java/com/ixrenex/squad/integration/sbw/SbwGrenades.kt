/*
 * Plans and spawns superbwarfare grenades for the squad Grenades port. A throw is simulated tick
 * by tick from just below the thrower's eyes, starting with a velocity from RangeTool. Each step
 * is checked against blocks, vehicle hulls and living entities, and fly returns a verdict.
 * clearThrow turns that verdict into a throw, a retry at a higher aim, or no throw at all; landing
 * and throwAt both use it. Smoke throws skip the simulation, and they share one fuse length with
 * the smoke predicates.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.config.server.ExplosionConfig
import com.atsuishio.superbwarfare.entity.projectile.HandGrenadeEntity
import com.atsuishio.superbwarfare.entity.projectile.M18SmokeGrenadeEntity
import com.atsuishio.superbwarfare.entity.projectile.RgoGrenadeEntity
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity
import com.atsuishio.superbwarfare.init.ModItems
import com.atsuishio.superbwarfare.tools.RangeTool
import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Grenades
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.max

object SbwGrenades : Grenades {

    /**
     * THROW_SPEED and GRAVITY feed both the firing solution and the simulation, so the simulated
     * arc matches the solution's.
     */
    private const val THROW_SPEED = 1.0
    private const val GRAVITY = 0.05
    private const val MAX_FLIGHT_TICKS = 100
    private const val AIR_DRAG = 0.98
    /**
     * When lobbing, apex runs 0 to 4, so up to five aim points are tried.
     */
    private const val MAX_AIM_HEIGHT = 4

    /**
     * The larger of the two kind radii, for callers that do not pass a kind.
     */
    override val blastRadius: Double
        get() = max(blastRadius(GrenadeKind.OFFENSIVE), blastRadius(GrenadeKind.DEFENSIVE))

    /**
     * Reads the server config on every call, so config changes apply to later calls.
     */
    override fun blastRadius(kind: GrenadeKind): Double = when (kind) {
        GrenadeKind.OFFENSIVE -> ExplosionConfig.M67_GRENADE_EXPLOSION_RADIUS.get().toDouble()
        GrenadeKind.DEFENSIVE -> ExplosionConfig.RGO_GRENADE_EXPLOSION_RADIUS.get().toDouble()
    }

    /**
     * Only predicts the impact point; nothing is spawned here.
     */
    override fun landing(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double,
        lobs: Boolean,
    ): Vec3? = clearThrow(thrower, level, target, targetVelocity, kind, nearTarget, lobs)?.landing

    private fun clearThrow(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double,
        lobs: Boolean,
    ): Throw? {
        val from = Vec3(thrower.x, thrower.eyeY - 0.1, thrower.z)
        // Aim progressively higher above the target when lobbing, until a throw gets through
        for (apex in 0..(if (lobs) MAX_AIM_HEIGHT else 0)) {
            // A null solution, for example a target out of reach at speed 1.0, skips this aim
            // height.
            val velocity = throwVelocity(
                from,
                target.add(0.0, apex.toDouble(), 0.0),
                targetVelocity,
            ) ?: continue
            // With arcs set, fly never uses the passed-near rule, so a raised aim only counts if
            // it strikes something near the target.
            val flown = fly(thrower, level, target, targetVelocity, kind, nearTarget, from, velocity, arcs = apex > 0)
            return when (flown.verdict) {
                Flight.CLEAR -> Throw(velocity, flown.landing ?: return null)
                // A blocked throw moves on to the next aim height, but a hull verdict stops the
                // search at once.
                Flight.BLOCKED -> continue
                Flight.HULL -> return null
            }
        }
        return null
    }

    private fun fly(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double,
        from: Vec3,
        initialVelocity: Vec3,
        arcs: Boolean,
    ): Flown {
        var pos = from
        var velocity = initialVelocity
        // Squared values are compared, so nearTarget 2 gives nearSqr 4.
        val nearSqr = nearTarget * nearTarget
        var passedNear = false

        repeat(MAX_FLIGHT_TICKS) { tick ->
            if (kind == GrenadeKind.OFFENSIVE) {
                velocity = velocity.add(0.0, -GRAVITY, 0.0).scale(AIR_DRAG)
            }
            // The target is extrapolated linearly by tick+1, which is where it will be at the end
            // of this step.
            val predictedTarget = target.add(targetVelocity.scale((tick + 1).toDouble()))
            val next = pos.add(velocity)
            // Fluids are ignored; only block colliders stop the segment.
            val hit = level.clip(ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, thrower))
            val block = (if (hit.type != HitResult.Type.MISS) hit.location else null)

            val path = AABB(pos, next).inflate(1.0)
            // The thrower's own root vehicle is excluded, so a throw from inside a vehicle is not
            // stopped by it.
            val hull = level.getEntitiesOfClass(VehicleEntity::class.java, path) { it != thrower.rootVehicle }
                .mapNotNull { it.boundingBox.clip(pos, next).orElse(null) }
                .minByOrNull { it.distanceToSqr(pos) }

            val entitySweep = AABB(pos, next).inflate(0.3)
            // Entities riding the thrower are skipped, and boxes are inflated by 0.3 so near
            // misses still count.
            val near = level.getEntities(thrower, entitySweep) {
                it is LivingEntity && it.isAlive && !it.isSpectator && it.vehicle != thrower
            }.mapNotNull { b ->
                b.boundingBox.inflate(0.3).clip(pos, next).orElse(null)?.let { b to it }
            }
            // Any entity SquadTeams does not mark hostile is treated as an ally.
            val ally = near.filterNot { SquadTeams.isHostile(thrower, it.first) }
                .minOfOrNull { it.second.distanceToSqr(pos) }
            // Enemies only stop defensive grenades; offensive ones fly through them in the
            // simulation.
            val enemy = if (kind == GrenadeKind.DEFENSIVE) {
                near.filter { SquadTeams.isHostile(thrower, it.first) }
                    .map { it.second }.minByOrNull { it.distanceToSqr(pos) }
            } else null

            // Nearest obstacle on this step; the flag marks a vehicle hull
            val first = listOf(
                block?.let { it to false },
                hull?.let { it to true },
                enemy?.let { it to false },
            ).filterNotNull().minByOrNull { it.first.distanceToSqr(pos) }

            // An ally in the path before any obstacle blocks the throw
            if (ally != null && (first == null ||
                ally <= first.first.distanceToSqr(pos))
            ) return Flown(Flight.BLOCKED)

            if (first != null) {
                return when {
                    // An impact counts as a landing if the flight already passed near the target,
                    // or if the impact lies within nearTarget of the predicted target.
                    passedNear || first.first.distanceToSqr(predictedTarget) <= nearSqr ->
                        Flown(Flight.CLEAR, landing = first.first)
                    first.second -> Flown(Flight.HULL)
                    else -> Flown(Flight.BLOCKED)
                }
            }

            // For flat throws, once a step ends within range, for example 2 blocks off with
            // nearTarget 3, any later impact is accepted.
            if (!arcs && next.distanceToSqr(predictedTarget) <= nearSqr) passedNear = true
            pos = next
            if (kind == GrenadeKind.DEFENSIVE) velocity = velocity.add(0.0, -GRAVITY, 0.0)
        }
        // The flight ran out of ticks, so the last position stands as the landing only if it
        // passed near the target.
        return if (passedNear) Flown(Flight.CLEAR, landing = pos) else Flown(Flight.BLOCKED)
    }

    override fun throwAt(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double
    ): Boolean {
        // throwAt always allows lobbing.
        val throw_ = clearThrow(thrower, level, target, targetVelocity, kind, nearTarget, lobs = true)
            ?: return false
        val grenade: Entity = when (kind) {
            GrenadeKind.OFFENSIVE -> HandGrenadeEntity(thrower, level)
            GrenadeKind.DEFENSIVE -> RgoGrenadeEntity(thrower, level)
        }
        grenade.deltaMovement = throw_.velocity
        // Reports whether the level accepted the new entity.
        return level.addFreshEntity(grenade)
    }

    override fun throwSmoke(thrower: LivingEntity, level: ServerLevel, target: Vec3) {
        val from = Vec3(thrower.x, thrower.eyeY - 0.1, thrower.z)
        // A null solution means no smoke is thrown.
        val velocity = throwVelocity(from, target, Vec3.ZERO) ?: return
        // smokeStarted compares the entity's tickCount with this same fuse value.
        val grenade = M18SmokeGrenadeEntity(thrower, level, SMOKE_FUSE_TICKS)
        grenade.deltaMovement = velocity
        level.addFreshEntity(grenade)
    }

    override fun isSmokeCloud(entity: Entity): Boolean = entity is M18SmokeGrenadeEntity

    override fun smokeIsOut(entity: Entity): Boolean = entity.isAlive && smokeStarted(entity)

    override fun smokeStarted(entity: Entity): Boolean =
        entity is M18SmokeGrenadeEntity && entity.tickCount >= SMOKE_FUSE_TICKS

    override fun item(kind: GrenadeKind): ItemStack = when (kind) {
        GrenadeKind.OFFENSIVE -> ItemStack(ModItems.HAND_GRENADE.get())
        GrenadeKind.DEFENSIVE -> ItemStack(ModItems.RGO_GRENADE.get())
    }

    /**
     * Only HandGrenadeEntity matches; RGO grenades do not.
     */
    override fun isTimedGrenade(entity: Entity): Boolean = entity is HandGrenadeEntity

    private const val SMOKE_FUSE_TICKS = 20

    private enum class Flight { CLEAR, BLOCKED, HULL }

    private class Throw(val velocity: Vec3, val landing: Vec3)

    /**
     * landing is set only for CLEAR verdicts.
     */
    private class Flown(val verdict: Flight, val landing: Vec3? = null)

    // Rejects solutions that are not finite or not at the throw speed
    internal fun throwVelocity(from: Vec3, target: Vec3, targetVelocity: Vec3): Vec3? {
        val velocity = RangeTool.calculateFiringSolution(from, target, targetVelocity, THROW_SPEED, GRAVITY)
        if (!velocity.x.isFinite() || !velocity.y.isFinite() || !velocity.z.isFinite()) return null
        /**
         * The tolerance is 0.01, so a solution of length 0.995 passes and one of 0.98 is rejected.
         */
        if (abs(velocity.length() - THROW_SPEED) > 1e-2) return null
        return velocity
    }
}

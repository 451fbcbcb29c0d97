/*
 * A behaviour whose start conditions open and close the observation window for each target and
 * gate on readiness, the fire rules and the shot interval. Each start makes one lane check and at
 * most one shot. The hull and ally counters run up across consecutive blocked checks and drop to
 * zero on a check where that cause is clear.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.combat.BlindShot
import com.ixrenex.squad.combat.FriendlyFireGuard
import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.WeaponReach
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.mojang.datafixers.util.Pair
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.MemoryStatus
import net.minecraft.world.phys.AABB
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour

/**
 * The NPC's aimed fire at his target. While he can give fire ([NpcEntity.readyToCover]) and no
 * rule holds it ([ReconRules.mayFire]), every [BlindShot.INTERVAL_TICKS] he checks his lane to a target within
 * [WeaponReach] and fires when no block, vehicle hull or friend stands in it. The window, the
 * shots and the lane checks go into his [NpcEntity.fireObservation].
 */
class FireAtTarget : ExtendedBehaviour<NpcEntity>() {
    /**
     * No brain memories are required, so the extra start conditions decide alone.
     */
    override fun getMemoryRequirements(): List<Pair<MemoryModuleType<*>, MemoryStatus>> = listOf()

    override fun checkExtraStartConditions(level: ServerLevel, entity: NpcEntity): Boolean {
        val target = entity.target?.takeIf { it.isAlive }
        val seen = entity.fireObservation
        // A new target (or none) closes the window of the last.
        if (seen.target != target?.uuid) {
            seen.target = target?.uuid
            seen.firstShootableAt = null
            seen.shots = 0
        }
        return target != null && entity.readyToCover && ReconRules.mayFire(NativeTactics.holdsFire(entity), entity.distanceTo(target).toDouble()) &&
            (entity.lastShotTick < 0 || entity.tickCount - entity.lastShotTick >= BlindShot.INTERVAL_TICKS)
    }

    override fun start(level: ServerLevel, entity: NpcEntity, gameTime: Long) {
        val target = entity.target ?: return
        val eye = entity.eyePosition
        val aim = target.eyePosition
        // Out of weapon reach nothing is recorded, not even the counters.
        if (!WeaponReach.inRange(entity, eye, aim)) return
        entity.lookControl.setLookAt(aim.x, aim.y, aim.z)
        val seen = entity.fireObservation
        // The vehicle query box spans eye to aim, so only hulls around the lane are tested. His
        // own hull is tested with his spread.
        val hull = Sightline.crosses(Sightline.vehicleHulls(level, AABB(eye, aim), entity, target), eye, aim) ||
            Sightline.ownHullInLane(entity, eye, aim, entity.spread, target)
        val ally = !FriendlyFireGuard.assess(entity, aim, entity.spread, target.position(), 0.0).lineClear
        seen.hullBlockedChecks = if (hull) seen.hullBlockedChecks + 1 else 0
        seen.allyBlockedChecks = if (ally) seen.allyBlockedChecks + 1 else 0
        // Terrain is tested last and leaves both counters as they were just set.
        if (hull || ally || Sightline.blocked(level, eye, aim, entity)) return
        seen.clearShotAt = gameTime
        // firstShootableAt stays from the first clear lane until the target changes, while
        // clearShotAt moves with every clear check.
        if (seen.firstShootableAt == null) seen.firstShootableAt = gameTime
        seen.automatic = Ports.guns.isAutomatic(entity.mainHandItem)
        // When the gun refuses, the lane is still recorded as clear, but no shot is counted and
        // the interval does not restart.
        if (!Ports.guns.fire(entity, aim, entity.spread)) return
        seen.shots++
        entity.lastShotTick = entity.tickCount
        entity.lastFireAt = aim
    }
}

/*
 * Sorts entities by vehicle for target choice. Ground armour is any vehicle that is not a
 * helicopter, or anything riding one. Aircrew are pilot or gunner NPCs in a helicopter that is off
 * the ground. The occupant search scans vehicles in a box around the NPC and keeps the passengers
 * that pass range, enmity, the caller's rule and a sightline test. weaponPermits engages armour
 * only when the launcher check passes.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/** Vehicles as targets and as stations: armour on the ground, aircrew aloft, men riding vehicles. */
object VehicleTargeting {
    /** Whether [entity] is, or rides, a vehicle on the ground side: anything but a helicopter. */
    fun isGroundArmour(entity: Entity): Boolean {
        // The entity itself is tried first, then what it rides, so a man on foot is never armour.
        val vehicle = entity.takeIf { Ports.vehicles.isVehicle(it) }
            ?: entity.vehicle?.takeIf { Ports.vehicles.isVehicle(it) }
            ?: return false
        return !Helicopters.isHelicopter(vehicle)
    }

    /** Whether [npc] is helicopter crew riding his helicopter aloft. */
    fun isAircrew(npc: NpcEntity): Boolean {
        if (npc.npcClass != NpcClass.HELICOPTER_PILOT && npc.npcClass != NpcClass.HELICOPTER_GUNNER) return false
        val heli = npc.vehicle?.takeIf { Helicopters.isHelicopter(it) } ?: return false
        // A crewman in a landed helicopter is not aircrew.
        return !heli.onGround()
    }

    /**
     * The closest living rider of a vehicle within [range] of [npc] who is his enemy, whom he can
     * see and whom [permits] allows.
     */
    fun closestVisibleHostileVehicleOccupant(
        npc: NpcEntity,
        level: ServerLevel,
        range: Double,
        permits: (LivingEntity) -> Boolean,
    ): LivingEntity? =
        Ports.vehicles.within(level, npc.boundingBox.inflate(range))
            .flatMap { it.passengers }
            .filterIsInstance<LivingEntity>()
            .filter {
                // The squared-range test trims the corners of the inflated box. The sightline test
                // comes last in the chain, so only riders that passed every other check reach it.
                it.isAlive && npc.distanceToSqr(it) <= range * range && npc.isEnemy(it) &&
                    permits(it) && DetectionSightline.canSee(npc, it)
            }
            .minByOrNull { npc.distanceToSqr(it) }

    /** Whether [npc]'s weapon can engage [target]: in reach, and armour only with a loaded launcher. */
    fun weaponPermits(npc: NpcEntity, target: LivingEntity): Boolean =
        WeaponReach.inRange(npc, npc.eyePosition, target.eyePosition) &&
            (!isGroundArmour(target) || AntiArmourKit.loaded(npc))
}

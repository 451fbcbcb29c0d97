package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.ai.tactics.JourneyContact
import com.ixrenex.squad.ai.tactics.SeatVehicle
import com.ixrenex.squad.combat.HostileMobs
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.vehicle.RideCandidates

/**
 * Travel predicates for squad journeys and the vehicle seating facts gathered from the world.
 */
internal object SquadTransit {
    /** Objective distance beyond which the squad counts as distant. */
    const val TRANSPORT_DISTANCE = 100.0

    /** Whether the NPC is travelling and has no low-ammo fallback. */
    fun marching(npc: NpcEntity): Boolean =
        npc.lowAmmoFallback() == null && NativeTactics.travelling(npc)

    /** Classifies contact with the NPC's current live target. */
    fun contact(npc: NpcEntity): JourneyContact {
        val target = npc.target?.takeIf { it.isAlive } ?: return JourneyContact.NONE
        val distance = npc.distanceTo(target)
        // A threatening hostile mob within close range counts as an ambush; squad NPCs never do.
        if (target is net.minecraft.world.entity.Mob && target !is NpcEntity &&
            HostileMobs.threatens(target, npc)
        ) return JourneyContact(false, distance <= 16.0)
        // Clearance-aware threshold.
        val dismount = maxOf(npc.npcClass.assaultDistance,
            com.ixrenex.squad.combat.CombatPositionSafety.clearance(npc.npcClass) + 2.0)
        // Dismount range never falls below clearance plus 2. With assault distance 20 and
        // clearance 25, the range is 27.
        return JourneyContact(distance <= dismount, false)
    }

    /** Whether the squad's objective is far enough that transport matters. */
    fun distant(squad: Squad, level: net.minecraft.server.level.ServerLevel): Boolean =
        objectiveDistance(squad, level).let { it != null && it > TRANSPORT_DISTANCE }

    /**
     * Distance from the median position of the squad's live members to its objective, or null
     * when there is no objective in this dimension or no live member.
     */
    fun objectiveDistance(squad: Squad, level: net.minecraft.server.level.ServerLevel): Double? {
        // Objectives are dimension-local.
        if (squad.objectiveDimension != null && squad.objectiveDimension != level.dimension()) {
            return null
        }
        val objective = squad.objective ?: return null
        val live = squad.members
            .mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter { it.isAlive && it.squadId == squad.id }
        return medianDistance(live.map { it.position() }, net.minecraft.world.phys.Vec3.atBottomCenterOf(objective))
    }

    /** Median distance: one sprinting outlier should neither commit nor hide a squad. */
    internal fun distant(positions: List<net.minecraft.world.phys.Vec3>, objective: net.minecraft.world.phys.Vec3): Boolean =
        medianDistance(positions, objective).let { it != null && it > TRANSPORT_DISTANCE }

    private fun medianDistance(positions: List<net.minecraft.world.phys.Vec3>, objective: net.minecraft.world.phys.Vec3): Double? {
        // With no live members the result is null, so the squad never counts as distant.
        if (positions.isEmpty()) return null
        // The median is taken per axis, and an even count picks the upper middle value. For x
        // values 0, 10, 20 and 300 the median x is 20, so the far outlier has no effect.
        val median = net.minecraft.world.phys.Vec3(
            positions.map { it.x }.sorted()[positions.size / 2],
            positions.map { it.y }.sorted()[positions.size / 2],
            positions.map { it.z }.sorted()[positions.size / 2],
        )
        return median.distanceTo(objective)
    }

    /**
     * Usable ground vehicles near the riders as seat slots. Vehicles assigned to squad members,
     * carrying NPCs of another squad, or holding more seat claims than this squad made are skipped.
     */
    fun seatVehicles(squad: Squad, riders: List<NpcEntity>, level: net.minecraft.server.level.ServerLevel): List<SeatVehicle> {
        // The first rider anchors the usability check; no riders means no vehicles.
        val anchor = riders.firstOrNull() ?: return emptyList()
        // Scan only around the riders' combined bounding box, inflated by 60 blocks.
        val box = riders.drop(1)
            .fold(anchor.boundingBox) { acc, n -> acc.minmax(n.boundingBox) }
            .inflate(60.0)
        // Vehicles already assigned to members are not offered again as new seat slots.
        val crewIds = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            .mapNotNull(NpcEntity::assignedVehicleId).toHashSet()
        val claims = squad.members.mapNotNull { VehicleTransportClaims.vehicleOf(it) }
            .groupingBy { it }.eachCount()
        return Ports.vehicles.within(level, box).mapNotNull { vehicle ->
            if (vehicle.uuid in crewIds || !RideCandidates.isUsableGroundVehicle(vehicle, anchor)) return@mapNotNull null
            val npcs = vehicle.passengers.filterIsInstance<NpcEntity>()
            // Any NPC passenger marks the vehicle as ours, because vehicles carrying another
            // squad's NPCs are dropped just below.
            val ours = npcs.isNotEmpty() || claims.containsKey(vehicle.uuid)
            val hasOtherCrew = npcs.any { it.squadId != squad.id }
            // A vehicle with more seat claims than this squad holds is partly claimed by others.
            // With 3 claimed seats and 2 of them ours, it is skipped.
            if (hasOtherCrew ||
                VehicleTransportClaims.claimedSeats(vehicle.uuid) > (claims[vehicle.uuid] ?: 0)
            ) return@mapNotNull null
            SeatVehicle(
                vehicle.uuid,
                Point3(vehicle.x, vehicle.y, vehicle.z),
                Ports.vehicles.seatCount(vehicle) - vehicle.passengers.size,
                Ports.vehicles.seating(vehicle).firstOrNull() != null,
                ours,
            )
        }
    }
}

package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.StationHand
import com.ixrenex.squad.ai.tactics.WeaponStation
import com.ixrenex.squad.combat.SquadFormation
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.RideCandidates
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Turns a squad's loose men into [StationHand]s and nearby support vehicles into
 * [WeaponStation]s, and tests an order to see whether the squad is still free to
 * take one. Pure reads of the world.
 */
internal object WeaponStationScan {

    /** Search radius for a hostile vehicle occupant around a man. */
    const val THREAT_RANGE = 48.0

    private const val ARRIVED_SHARE = 0.5
    /**
     * Kept below ARRIVED_SHARE so a squad already manning on a MOVE order does not drop the guns
     * as soon as a few men drift from the point.
     */
    private const val KEEP_SHARE = 1.0 / 3.0

    /**
     * May the squad go to the guns, given its standing order? A retreating squad
     * never may; a squad told MOVE may only once enough of its living men have
     * reached the objective (a smaller share suffices to keep manning).
     */
    fun orderAllows(squad: Squad?, level: ServerLevel, manning: Boolean = false): Boolean {
        // No squad means no order to obey.
        if (squad == null) return true
        return when (squad.order) {
            SquadOrder.RETREAT -> false
            SquadOrder.MOVE -> arrived(squad, level, if (manning) KEEP_SHARE else ARRIVED_SHARE)
            else -> true
        }
    }

    private fun arrived(squad: Squad, level: ServerLevel, share: Double): Boolean {
        // A MOVE order without an objective never counts as arrived, so it blocks the guns.
        val objective = squad.objective ?: return false
        val point = Vec3.atBottomCenterOf(objective)
        val men = squad.members
            .mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter { it.isAlive }
        // With no living loaded member, the squad is treated as not arrived.
        if (men.isEmpty()) return false
        // Only living, loaded men count, both as the base of the share and as the size handed to
        // the check.
        val inPlace = men.count { SquadFormation.reachedPoint(it, point, men.size) }
        // With five living men, ARRIVED_SHARE needs 3 in place (2.5 rounded up) and KEEP_SHARE
        // needs 2 (5/3 ≈ 1.67); a ratio exactly on the line counts as arrived.
        return inPlace.toDouble() >= men.size * share
    }

    /**
     * Is this man the kind of body the planner assigns to a gun?
     *
     * Free means alive, not riding or assigned to a vehicle, not a mortar man,
     * not suppressed, and holding none of the seat, vehicle, drone, anti-drone,
     * dug-in or heal activities.
     */
    fun free(npc: NpcEntity): Boolean {
        if (!npc.isAlive) return false
        if (npc.vehicle != null || npc.assignedVehicleId != null) return false
        if (npc.npcClass == NpcClass.MORTAR) return false
        if (npc.isSuppressed) return false
        if (npc.holdsAny(
                NpcActivity.SEAT,
                NpcActivity.VEHICLE,
                NpcActivity.DRONE,
                NpcActivity.ANTI_DRONE,
                NpcActivity.DUG_IN,
                NpcActivity.HEAL
            )
        ) return false
        return true
    }

    fun hands(men: List<NpcEntity>): List<StationHand> =
        men.map { StationHand(it.uuid, Point3(it.x, it.y, it.z)) }

    /**
     * The guns a squad could plausibly man: support vehicles within 32 blocks of
     * the box around its men, kept only if the vehicle can bear on a threat from
     * the point of view of the squad's man nearest to it.
     */
    fun stations(men: List<NpcEntity>, level: ServerLevel): List<WeaponStation> {
        val anchor = men.firstOrNull() ?: return emptyList()
        // A lone man's own box is the search box before it is inflated.
        val reach = men.drop(1).fold(anchor.boundingBox) { box, it -> box.minmax(it.boundingBox) }
            .inflate(32.0)
        return Ports.vehicles.within(level, reach)
            .filter { RideCandidates.isSupportVehicle(it) }
            .mapNotNull { vehicle ->
                val walker = men.minBy { it.distanceToSqr(vehicle) }
                if (!bears(walker, vehicle.uuid, level)) return@mapNotNull null
                WeaponStation(vehicle.uuid, Point3(vehicle.x, vehicle.y, vehicle.z))
            }
    }

    /** Whether the vehicle, from its first empty seat, could aim at this man's
        current threat; -1 is passed when no seat is empty. */
    fun bears(npc: NpcEntity, vehicle: UUID, level: ServerLevel): Boolean {
        // A UUID that no longer resolves, or that resolves to something other than a vehicle,
        // cannot bear.
        val gun = level.getEntity(vehicle)?.takeIf { Ports.vehicles.isVehicle(it) } ?: return false
        val foe = threat(npc, level) ?: return false
        // Yields -1 when every seat is taken, and that value is passed on unchanged.
        val free = Ports.vehicles.seating(gun).indexOfFirst { it == null }
        return Ports.vehicles.canAimAt(gun, npc, foe, free)
    }

    /** What a vehicle's gun would be aimed at, if this man picked one: the closest
        visible hostile vehicle occupant his weapon permits, or else his own target
        while it is alive and hostile. */
    fun threat(npc: NpcEntity, level: ServerLevel): LivingEntity? =
        VehicleTargeting.closestVisibleHostileVehicleOccupant(npc, level, THREAT_RANGE) {
            VehicleTargeting.weaponPermits(npc, it)
        } ?: npc.target?.takeIf { it.isAlive && SquadTeams.isHostile(npc, it) }
}

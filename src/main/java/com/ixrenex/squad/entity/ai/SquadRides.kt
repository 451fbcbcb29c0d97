/*
 * Runs each NPC's boarding, riding and dismounting from the seat and gun station NativeTactics
 * assigns, and keeps VehicleTransportClaims in step with who is really aboard. tick first settles
 * a man already riding. Otherwise it walks him to the wanted vehicle under the SEAT activity and
 * mounts him once he is within reach. drives reads the claims back so a driver sets off only when
 * no squadmate is still boarding.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.ai.tactics.RideSeat
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.vehicle.RideCandidates
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

/**
 * What a man does with the seat the tactics give him for a ride ([NativeTactics.seatOf]) and the gun they give
 * him to man ([NativeTactics.stationOf]): under [NpcActivity.SEAT] he walks to it and gets in, claiming the seat
 * he takes in [VehicleTransportClaims]; at a gun he fires it at his threat; when the plan takes the seat back he
 * gets out, drops his claim and goes on on foot. A man found in a seat he holds no claim on claims it again.
 */
object SquadRides {
    /** Within this distance of the vehicle's hull he gets in. */
    private const val BOARDING_REACH = 3.0

    /**
     * A gun station outranks a ride seat, so a man given both heads for the gun.
     */
    fun tick(npc: NpcEntity) {
        val level = npc.level() as ServerLevel
        val station = NativeTactics.stationOf(npc)
        val seat = NativeTactics.seatOf(npc)?.vehicle
        val riding = npc.vehicle
        if (riding != null) {
            // A rider with no claim is claimed again from the seat index he actually holds, so
            // claimedSeats and driverOf count him.
            if (VehicleTransportClaims.vehicleOf(npc.uuid) == null) claim(npc, riding)
            when (riding.uuid) {
                station -> npc.gunHand.man(WeaponStationScan.threat(npc, level))
                seat -> Unit
                else -> if (npc.assignedVehicleId == null) getOut(npc)
            }
            return
        }
        npc.gunHand.release()
        val wanted = station ?: seat ?: return npc.release(NpcActivity.SEAT, this)
        val vehicle = level.getEntity(wanted)
        if (vehicle == null || !RideCandidates.isUsableGroundVehicle(vehicle, npc)) return refused(npc, wanted, seat)
        // The box grows by BOARDING_REACH on every side, so he mounts from up to about 3 blocks
        // off the hull.
        if (!npc.boundingBox.inflate(BOARDING_REACH).intersects(vehicle.boundingBox)) {
            npc.claim(NpcActivity.SEAT, this)
            // A new route is set only when the last one ends, so a moving vehicle is chased by
            // planning again to where it stands at that moment.
            if (npc.navigation.isDone) npc.navigateTo(vehicle.position(), 1.0)
            return
        }
        npc.release(NpcActivity.SEAT, this)
        npc.navigation.stop()
        if (npc.startRiding(vehicle)) claim(npc, vehicle) else refused(npc, wanted, seat)
    }

    /** Whether he has the wheel of the vehicle his ride seats him in, and none of his squad is still on his way to a seat. */
    fun drives(npc: NpcEntity): Boolean {
        val vehicle = npc.vehicle?.takeIf { it.uuid == NativeTactics.seatOf(npc)?.vehicle } ?: return false
        // A squadmate who still holds SEAT is walking to board. One not loaded in this level does
        // not hold the vehicle back.
        return VehicleTransportClaims.driverOf(vehicle.uuid) == npc.uuid && npc.currentSquad()?.members.orEmpty()
            .none { ((npc.level() as ServerLevel).getEntity(it) as? NpcEntity)?.holds(NpcActivity.SEAT) == true }
    }

    /** The seat he sits in is his; seat 0 drives. */
    private fun claim(npc: NpcEntity, vehicle: Entity) =
        VehicleTransportClaims.claim(npc.uuid, RideSeat(vehicle.uuid, driver = Ports.vehicles.seatOf(vehicle, npc) == 0))

    /**
     * Only a refused ride seat is reported. A refused gun station is simply tried again on the
     * next tick.
     */
    private fun refused(npc: NpcEntity, vehicle: java.util.UUID, seat: java.util.UUID?) {
        npc.release(NpcActivity.SEAT, this)
        if (vehicle == seat) NativeTactics.seatRefused(npc, vehicle)
    }

    private fun getOut(npc: NpcEntity) {
        npc.stopRiding()
        VehicleTransportClaims.claim(npc.uuid, null)
    }
}

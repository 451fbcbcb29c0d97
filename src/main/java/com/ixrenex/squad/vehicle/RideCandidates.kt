package com.ixrenex.squad.vehicle

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.world.entity.Entity

/** Which vehicles men may board: ground transport to ride, guns to man. */
object RideCandidates {
    /** A working, unlocked ground vehicle of no hostile side with a seat free for [rider]. */
    fun isUsableGroundVehicle(vehicle: Entity, rider: NpcEntity): Boolean =
        vehicle.isAlive && Ports.vehicles.isVehicle(vehicle) && !Helicopters.isHelicopter(vehicle) &&
            Ports.vehicles.isOperational(vehicle) && !Ports.vehicles.isLocked(vehicle) &&
            !SquadTeams.isHostile(rider, vehicle) && vehicle.passengers.size < Ports.vehicles.seatCount(vehicle)

    /** A working one-seat gun on the ground, which a loose man can man. */
    fun isSupportVehicle(vehicle: Entity): Boolean =
        vehicle.isAlive && Ports.vehicles.isVehicle(vehicle) && !Helicopters.isHelicopter(vehicle) &&
            Ports.vehicles.hasTurret(vehicle) && Ports.vehicles.seatCount(vehicle) == 1 && Ports.vehicles.isOperational(vehicle)
}

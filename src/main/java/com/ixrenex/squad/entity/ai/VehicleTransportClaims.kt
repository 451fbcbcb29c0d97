/*
 * Keeps one RideSeat per member UUID in a single map, so a new claim replaces the old one and a
 * member is never in two vehicles. The vehicle lookups scan every entry.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.tactics.RideSeat
import java.util.UUID

/** Seats claimed in vehicles for squad transport: each man's seat, and who drives. */
object VehicleTransportClaims {
    private val seats = HashMap<UUID, RideSeat>()

    /** Records [member]'s seat, or drops his claim when [seat] is null. */
    fun claim(member: UUID, seat: RideSeat?) {
        if (seat == null) seats.remove(member) else seats[member] = seat
    }

    /** The vehicle [member] has claimed a seat in. */
    fun vehicleOf(member: UUID): UUID? = seats[member]?.vehicle

    /**
     * Counts every member claiming this vehicle, the driver included.
     */
    fun claimedSeats(vehicle: UUID): Int = seats.values.count { it.vehicle == vehicle }

    fun driverOf(vehicle: UUID): UUID? = seats.entries.firstOrNull { it.value.vehicle == vehicle && it.value.driver }?.key

    fun clearAll() = seats.clear()
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.hypot

/**
 * Seat allocation, a plain function.
 *
 * Riders are handed to vehicles in place, and anyone given no seat walks, so
 * every present rider ends up with a decision either way.
 */
object SeatAllocation {

    /** A rider farther than this horizontal distance from a vehicle is not seated in it. */
    const val REACH = 60.0

    /**
     * @param previous The prior plan, kept where it still holds.
     * @param riders Riders to place, each with a position.
     * @param vehicles Vehicles, with what position and seating they offer.
     * @param refused Per rider, the vehicles they must not be seated in.
     */
    fun allocate(
        previous: SeatPlan,
        riders: List<SeatRider>,
        vehicles: List<SeatVehicle>,
        refused: Map<UUID, Set<UUID>> = emptyMap(),
    ): SeatPlan {
        val aliveVehicles = vehicles.associateBy { it.id }
        val aliveRiders = riders.mapTo(HashSet()) { it.id }

        // Keep what still holds: a seat already given, or a decision to walk.
        val seats = LinkedHashMap<UUID, RideSeat>()
        for ((man, seat) in previous.seats) {
            if (man in aliveRiders && seat.vehicle in aliveVehicles &&
                seat.vehicle !in (refused[man] ?: emptySet())
            ) {
                seats[man] = seat
            }
        }
        // A walk decision is kept while the man is still present.
        val walks = HashSet(previous.walks.filter { it in aliveRiders })

        // Walkers kept from the previous plan are never reconsidered for a seat while they stay
        // present.
        val unseated = riders.filter { it.id !in seats && it.id !in walks }
        // Returning here also keeps the centroid below from dividing by zero.
        if (unseated.isEmpty()) return SeatPlan(seats, walks)

        // Vehicles already ours or in use come first, then those with most free
        // seats, then those nearest the unseated riders' centre.
        val centroid = Point3(
            unseated.sumOf { it.at.x } / unseated.size,
            unseated.sumOf { it.at.y } / unseated.size,
            unseated.sumOf { it.at.z } / unseated.size,
        )
        val occupied = seats.values.map { it.vehicle }.toHashSet()
        val ordered = vehicles.sortedWith(
            compareByDescending<SeatVehicle> { it.ours || it.id in occupied }
                .thenByDescending { it.free }
                .thenBy { flat(it.at, centroid) },
        )
        // Vehicles fill in sorted order from one shared list, so an earlier vehicle takes riders
        // that a later, nearer one could have seated.
        val pending = unseated.toMutableList()
        for (v in ordered) fill(v, seats, pending, refused)

        // Whatever could not be seated walks.
        walks += pending.map { it.id }
        return SeatPlan(seats, walks)
    }

    /** Seat the nearest eligible riders, up to what the vehicle says it can carry. */
    private fun fill(
        v: SeatVehicle,
        seats: MutableMap<UUID, RideSeat>,
        pending: MutableList<SeatRider>,
        refused: Map<UUID, Set<UUID>>,
    ) {
        // free is the count we were given; we must still respect what we just decided.
        val free = v.free - seats.values.count { it.vehicle == v.id }
        // Kept seats count against the vehicle, so free can be negative when the plan already
        // holds more riders than offered.
        if (free <= 0 || pending.isEmpty()) return

        // Riders out of reach or refused stay pending and end up walking.
        val eligible = pending
            .filter { flat(it.at, v.at) <= REACH && v.id !in (refused[it.id] ?: emptySet()) }
            .sortedBy { flat(it.at, v.at) }
            .take(free)

        // The nearest rider takes the wheel unless the vehicle is already driven
        // or a driver is already seated in it.
        val driverTaken = v.driven || seats.values.any { it.vehicle == v.id && it.driver }
        // Riders are sorted nearest first, so index 0 is the closest eligible rider.
        eligible.forEachIndexed { index, man ->
            seats[man.id] = RideSeat(vehicle = v.id, driver = !driverTaken && index == 0)
        }
        pending.removeAll(eligible)
    }

    /**
     * Horizontal distance only, so height is ignored. Example: (0,0,0) to (3,10,4) gives 5.
     */
    private fun flat(a: Point3, b: Point3): Double =
        hypot(a.x - b.x, a.z - b.z)
}

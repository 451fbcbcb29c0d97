package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.hypot

/**
 * Keeps gun crews whole once they have been manned.
 *
 * Previous assignments stay as long as the hand and the station are both still
 * present; unmanned stations get the nearest free hand within reach.
 */
internal object WeaponStations {
    /** Maximum horizontal distance from a hand to a station it may be assigned to. */
    const val REACH = 32.0

    fun assign(
        previous: Map<UUID, UUID>,
        stations: List<WeaponStation>,
        hands: List<StationHand>,
    ): Map<UUID, UUID> {
        val available = hands.map { it.id }.toHashSet()
        val kept = linkedMapOf<UUID, UUID>()
        // A pairing is kept only while its hand and vehicle are both present, and it never moves
        // to a nearer hand.
        previous.forEach { (vehicle, soldier) ->
            when {
                soldier !in available -> Unit
                stations.none { it.vehicle == vehicle } -> Unit
                else -> kept[vehicle] = soldier
            }
        }
        val unmanned = stations.filterNot { kept.containsKey(it.vehicle) }
        // Greedy in station order: earlier unmanned stations pick first, and a hand already kept
        // or assigned is skipped. Height is ignored.
        unmanned.forEach { station ->
            val candidate = hands
                .filter { it.id !in kept.values && flat(it.at, station.at) <= REACH }
                .minByOrNull { flat(it.at, station.at) }
            if (candidate != null) kept[station.vehicle] = candidate.id
        }
        return kept
    }

    private fun flat(a: Point3, b: Point3): Double = hypot(a.x - b.x, a.z - b.z)
}

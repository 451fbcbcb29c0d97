package com.ixrenex.squad.ai.integration

import java.util.HashMap
import java.util.UUID

/**
 * The live operator↔drone pairs, keyed by the operator.
 */
object DroneLinks {
    private val droneByOperator = HashMap<UUID, UUID>()

    fun link(operator: UUID, drone: UUID) {
        // Each operator has at most one drone; linking again replaces the earlier one without
        // returning it.
        droneByOperator[operator] = drone
    }

    /** Unlinks and returns the drone this operator was flying, if any. */
    fun unlink(operator: UUID): UUID? = droneByOperator.remove(operator)

    /** Forgets every pair. */
    fun clearAll() = droneByOperator.clear()
}

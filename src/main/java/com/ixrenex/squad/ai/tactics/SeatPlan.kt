package com.ixrenex.squad.ai.tactics

import java.util.UUID

/**
 * Who holds which seat, the output of allocation.
 *
 * [walks] is as much an assignment as [seats].
 */
data class SeatPlan(val seats: Map<UUID, RideSeat> = emptyMap(), val walks: Set<UUID> = emptySet()) {
    /** Has this man no decision either way? */
    fun undecided(man: UUID) = man !in seats && man !in walks

    companion object {
        /**
         * No seats and no walks, so every rider starts undecided.
         */
        val EMPTY = SeatPlan()
    }
}

package com.ixrenex.squad.entity.ai

import java.util.UUID

/**
 * March state kept per NPC while it moves with its squad: the squad it marches with. Dropped when
 * the NPC leaves the level, and cleared with the server.
 */
object SquadMarch {
    private val individuals = HashMap<UUID, UUID>()

    fun forgetIndividual(id: UUID) {
        individuals.remove(id)
    }

    fun clearAll() {
        individuals.clear()
    }
}

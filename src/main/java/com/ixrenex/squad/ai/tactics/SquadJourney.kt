package com.ixrenex.squad.ai.tactics

/**
 * Whether the squad travels to a distant objective.
 */
object SquadJourney {

    /**
     * True for a distant objective when no fight has happened, no enemy is in contact, and either the
     * squad is already travelling or no mob is in contact.
     */
    fun travels(distant: Boolean, contact: JourneyContact, travelling: Boolean, fought: Boolean): Boolean =
        distant &&
            !contact.enemy && (travelling || !contact.mob) &&
            !fought
}

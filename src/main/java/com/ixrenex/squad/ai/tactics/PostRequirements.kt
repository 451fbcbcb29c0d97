package com.ixrenex.squad.ai.tactics

/**
 * Decides which post qualities a duty requires, depending on whether fire is incoming.
 */
object PostRequirements {

    /**
     * Without incoming fire, cover is never required.
     */
    fun cover(duty: CombatDuty, incoming: Boolean): Boolean =
        incoming && duty.coverUnderFire

    /**
     * Holding back needs shelter even without fire.
     */
    fun shelter(duty: CombatDuty, incoming: Boolean): Boolean =
        duty.holdsBack || (incoming && duty.shelterUnderFire)
}

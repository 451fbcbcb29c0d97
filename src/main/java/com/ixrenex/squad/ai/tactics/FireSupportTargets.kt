package com.ixrenex.squad.ai.tactics

/**
 * Picks the target that personal-weapon fire support keeps current.
 *
 * Priority order:
 *   1. Order barrage       — fire the ordered key.
 *   2. Attack preparation  — fire the ordered key.
 *   3. Commanded target.
 *   4. Own sighting.
 *   5. Faction sighting.
 */
object FireSupportTargets {
    /** Ticks between target scans. */
    const val SCAN_INTERVAL_TICKS: Int = 20

    /** How long an own sighting is held, in ticks. */
    const val OWN_SIGHTING_HOLD_TICKS: Long = 40

    /**
     * Returns the highest-priority target, except that a [previous]
     * sighting is kept over a new sighting while its key is still in
     * the sighted set.
     */
    fun choose(options: FireOptions, previous: FireTarget?): FireTarget? {
        // The first true branch wins, so a barrage order beats preparation, and either order beats
        // any commanded or sighted target.
        val chosen = when {
            options.barrage -> FireTarget(FireSource.ORDER_BARRAGE, options.orderKey)
            options.preparation -> FireTarget(FireSource.ATTACK_PREPARATION, options.orderKey)
            options.commanded != null -> FireTarget(FireSource.COMMANDED, options.commanded)
            // Sightings are keyed by their toString form so they can be checked against the
            // sighted string set.
            options.ownSighting != null -> FireTarget(FireSource.OWN_SIGHTING, options.ownSighting.toString())
            options.factionSighting != null -> FireTarget(FireSource.FACTION_SIGHTING, options.factionSighting.toString())
            else -> return null
        }
        // An earlier sighting is kept over a new sighting only while it is still sighted; an order
        // or commanded target always replaces it.
        return if (previous.holds(chosen, options.sighted)) previous else chosen
    }

    // Both targets are sightings and the previous one is still sighted.
    private fun FireTarget?.holds(
        chosen: FireTarget,
        sighted: Set<String>,
    ): Boolean =
        this != null &&
            this.sighting &&
            chosen.sighting &&
            this.key in sighted
}

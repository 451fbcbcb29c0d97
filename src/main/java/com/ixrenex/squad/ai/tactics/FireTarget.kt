package com.ixrenex.squad.ai.tactics

/**
 * What a personal weapon is pointed at; [key] identifies the target
 * or order, and [sighting] is true for own and faction sightings.
 */
data class FireTarget(
    val source: FireSource,
    val key: String,
) {
    /**
     * Only own and faction sightings count; orders and commanded targets never do.
     */
    val sighting: Boolean
        get() = source == FireSource.OWN_SIGHTING || source == FireSource.FACTION_SIGHTING
}

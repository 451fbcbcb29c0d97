/*
 * Immutable firing options; every field has a default, so callers pass only the flags and
 * sightings that differ.
 */
package com.ixrenex.squad.ai.tactics

import java.util.UUID

data class FireOptions(
    val barrage: Boolean = false,
    val preparation: Boolean = false,
    val commanded: String? = null,
    val ownSighting: UUID? = null,
    val factionSighting: UUID? = null,
    val orderKey: String = "",
    val sighted: Set<String> = emptySet(),
)

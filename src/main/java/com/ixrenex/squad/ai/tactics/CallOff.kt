package com.ixrenex.squad.ai.tactics

import java.util.UUID

/**
 * An operation called off for its [squads], with a fall-back per squad in [fallBacks].
 */
data class CallOff(
    val operation: UUID,
    val squads: List<UUID>,
    val able: Int,
    val base: Int,
    val partial: Boolean,
    val fallBacks: Map<UUID, FallBack>,
)

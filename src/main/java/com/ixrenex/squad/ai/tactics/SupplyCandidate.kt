package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** One supply point on offer: its [id], whether it is [empty], its fill [fraction] and its
 *  [distance]. */
data class SupplyCandidate(
    val id: UUID,
    val empty: Boolean,
    val fraction: Double,
    val distance: Double,
)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/**
 * The subset of a body the formation logic reads: identity, squad,
 * position, and engagement distance.
 */
data class FormationActor(
    val id: UUID,
    val squad: UUID,
    val position: Point3,
    val engagementDistance: Double = 56.0,
)

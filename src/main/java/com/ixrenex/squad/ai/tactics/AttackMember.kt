package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/** One attacking member's standing, as the movement planner needs it. */
data class AttackMember(
    val id: UUID,
    val position: Point3,
    /** Able to fight. */
    val ready: Boolean,
    /** Fighting at close quarters. */
    val closeQuarters: Boolean = false,
    val squad: UUID? = null,
)

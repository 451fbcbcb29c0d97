package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/** One numbered turn of a bounding movement. */
data class BoundTurn(
    val number: Int,
    /** The members that move this turn. */
    val moving: Set<UUID>,
    /** Where each member is posted for this turn. */
    val posts: Map<UUID, Point3>,
)

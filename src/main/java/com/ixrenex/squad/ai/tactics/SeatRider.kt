package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/** A rider to be placed, with the position allocation needs. */
data class SeatRider(val id: UUID, val at: Point3)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/**
 * A vehicle with its position and number of [free] seats; [ours] marks a
 * vehicle of our own side.
 */
data class SeatVehicle(
    val id: UUID,
    val at: Point3,
    val free: Int,
    val driven: Boolean,
    val ours: Boolean = false,
)

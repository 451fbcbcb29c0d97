package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** A granted seat: the vehicle and whether it is the driver's seat. */
data class RideSeat(val vehicle: UUID, val driver: Boolean)

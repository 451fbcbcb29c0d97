package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** One squad boarding, its seating per [seats]. */
data class Boarding(val squad: UUID, val seats: SeatPlan)

package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** A mate a medic may treat: his health as a fraction of the maximum, and how far he is. */
data class Wounded(val id: UUID, val fraction: Float, val distance: Float)

package com.ixrenex.squad.ai.tactics

/**
 * How a main effort reaches the enemy when an operation splits the force into two groups. [ENVELOP]
 * needs no assessment of the ground; the flanks and [FROM_HEIGHT] do.
 */
enum class OperationManoeuvre { ENVELOP, FLANK_LEFT, FLANK_RIGHT, FROM_HEIGHT }

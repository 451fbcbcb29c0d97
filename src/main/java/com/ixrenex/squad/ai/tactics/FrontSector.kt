package com.ixrenex.squad.ai.tactics

/**
 * One sector of the front: where it faces, and what share of the
 * width it covers.
 */
data class FrontSector(
    val bearing: Double,
    val share: Double = 1.0,
)

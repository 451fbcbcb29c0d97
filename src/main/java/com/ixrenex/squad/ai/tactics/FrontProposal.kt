package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

/**
 * A proposed [duty] with its [anchor] and an optional [watch] point.
 */
data class FrontProposal(
    val duty: CombatDuty,
    val anchor: Point3,
    val watch: Point3?,
)

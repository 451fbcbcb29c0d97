package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

/**
 * A candidate duty together with the anchor point it would be carried out at.
 */
data class DutyChoice(
    val duty: CombatDuty,
    val anchor: Point3,
)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

/**
 * The duty and position wanted from a member, with the cover, shelter and
 * movement requirements that go with it.
 */
data class WantedPost(
    val duty: CombatDuty,
    val anchor: Point3,
    val requireCover: Boolean,
    val requireShelter: Boolean,
    val legs: Boolean,
)

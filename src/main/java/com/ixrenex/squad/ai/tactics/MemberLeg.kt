package com.ixrenex.squad.ai.tactics

/** A member's position intent together with its number. */
data class MemberLeg(
    val intent: PositionIntent,
    val number: Int,
)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * One grenade throw by [actor], with its [number].
 */
data class GrenadeThrow(
    val actor: AgentId,
    val number: Int,
)

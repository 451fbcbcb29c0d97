package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * A withdrawal by [actor] to resupply ammunition.
 */
data class AmmoWithdrawal(val actor: AgentId)

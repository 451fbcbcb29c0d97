package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/** Leave the held position. */
data class LeaveHole(val actor: AgentId)

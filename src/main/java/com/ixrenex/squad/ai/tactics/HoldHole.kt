package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/** Hold a dug position; [digs] is the dig count carried with the task. */
data class HoldHole(val actor: AgentId, val digs: Int)

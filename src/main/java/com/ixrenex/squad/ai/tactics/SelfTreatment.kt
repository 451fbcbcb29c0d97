package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/** A bot treating its own body. */
data class SelfTreatment(val actor: AgentId)

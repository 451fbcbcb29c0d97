package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import java.util.UUID

/**
 * One patient with the agent treating them.
 */
data class Treatment(val actor: AgentId, val patient: UUID)

/*
 * Identifies an agent by its level together with a UUID.
 */
package com.ixrenex.squad.ai.planning

import java.util.UUID

data class AgentId(val level: AgentLevel, val id: UUID)

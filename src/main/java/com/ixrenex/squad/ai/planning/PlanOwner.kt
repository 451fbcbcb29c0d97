/*
 * Identifies a plan owner by agent id together with an order UUID.
 */
package com.ixrenex.squad.ai.planning

import java.util.UUID

data class PlanOwner(val agent: AgentId, val order: UUID)

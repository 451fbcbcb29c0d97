package com.ixrenex.squad.ai.planning

import java.util.UUID

/** Stable continuity key for an executor. */
data class ExecutionTicket(
  val owner: PlanOwner,
  val identity: String,
  val generation: Long,
  val session: UUID,
)

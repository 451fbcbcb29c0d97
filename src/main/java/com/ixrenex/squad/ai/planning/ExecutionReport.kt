/*
 * Records one executor run: its ticket, its status, an optional reason, its evidence and its
 * active tick count.
 */
package com.ixrenex.squad.ai.planning

data class ExecutionReport(
  val ticket: ExecutionTicket,
  val status: ExecutionStatus,
  val reason: String?,
  val evidence: List<ActionEvidence>,
  val activeTicks: Long,
)

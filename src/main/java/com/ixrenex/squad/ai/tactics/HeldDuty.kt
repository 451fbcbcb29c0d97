package com.ixrenex.squad.ai.tactics

/**
 * The duty a leader currently holds: the rule that chose it, the choice
 * and the tick it began.
 */
data class HeldDuty(
  val rule: String,
  val choice: DutyChoice,
  val since: Long,
)

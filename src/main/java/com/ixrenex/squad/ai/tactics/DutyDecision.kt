package com.ixrenex.squad.ai.tactics

/**
 * A settled duty, together with the evaluation that settled it.
 *
 * [evaluation] is null when no comparison is attached to the decision.
 */
data class DutyDecision(
    val ruled: RuledDuty,
    val evaluation: DutyEvaluation?,
)

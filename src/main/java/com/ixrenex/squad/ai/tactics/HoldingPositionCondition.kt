/*
 * Condition that never allows: every evaluation rejects with "holding_position", whatever the
 * facts.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object HoldingPositionCondition : Condition {
    override fun evaluate(facts: FactView): Verdict = Verdict.Rejected("holding_position")
}

/*
 * Condition that always rejects with "no_ground_teams" and ignores the facts it is given.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object NoGroundTeamsCondition : Condition {
    override fun evaluate(facts: FactView): Verdict = Verdict.Rejected("no_ground_teams")
}

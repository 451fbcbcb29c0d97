/*
 * Condition that rejects squads on the move. TRAVELLING is checked before RECONNOITRING, so a
 * squad flagged as both gets "travelling", and missing facts allow.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object TravellingOrReconnoitringCondition : Condition {
    override fun evaluate(facts: FactView): Verdict = when {
        facts.value(TacticalFacts.TRAVELLING) == true -> Verdict.Rejected("travelling")
        facts.value(TacticalFacts.RECONNOITRING) == true -> Verdict.Rejected("reconnoitring")
        else -> Verdict.Allowed
    }
}

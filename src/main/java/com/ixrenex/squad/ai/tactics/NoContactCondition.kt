/*
 * Condition that defers to UnderFire.alone when it returns a verdict. Otherwise it allows only
 * when IN_CONTACT is explicitly true, so a missing fact rejects with "no_contact".
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object NoContactCondition : Condition {
    override fun evaluate(facts: FactView): Verdict =
        UnderFire.alone(facts) ?: if (facts.value(TacticalFacts.IN_CONTACT) == true) {
            Verdict.Allowed
        } else {
            Verdict.Rejected("no_contact")
        }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Condition for the stand-by method: the under-fire verdict if there is one,
 * otherwise the drone's reason to stand aside, otherwise allowed only while
 * not in contact.
 */
internal object EngageCondition : Condition {
    /**
     * A missing IN_CONTACT fact counts as no contact, so stand-by is allowed.
     */
    override fun evaluate(facts: FactView): Verdict =
        UnderFire.alone(facts)
            ?: DroneStrike.standsAside(facts)
            ?: (if (facts.value(TacticalFacts.IN_CONTACT) == true) Verdict.Rejected("engages") else Verdict.Allowed)
}

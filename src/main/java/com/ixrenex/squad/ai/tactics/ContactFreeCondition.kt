package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Condition for the engage method: the under-fire verdict if there is one,
 * otherwise the drone's reason to stand aside, otherwise whether there is
 * contact.
 */
internal object ContactFreeCondition : Condition {
    /**
     * Order matters: being under fire outranks the drone, and a flying or cutting-in drone
     * outranks contact.
     */
    override fun evaluate(facts: FactView): Verdict =
        UnderFire.alone(facts)
            ?: DroneStrike.standsAside(facts)
            ?: Condition.test(TacticalFacts.IN_CONTACT, "no_contact") { it }.evaluate(facts)
}

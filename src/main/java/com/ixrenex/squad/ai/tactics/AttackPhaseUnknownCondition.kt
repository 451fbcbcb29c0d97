/*
 * Condition that allows only while no ATTACK_PHASE fact is set. Any phase value at all rejects
 * with "attack_phase_known".
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object AttackPhaseUnknownCondition : Condition {
    override fun evaluate(facts: FactView): Verdict =
        if (facts.value(TacticalFacts.ATTACK_PHASE) == null) {
            Verdict.Allowed
        } else {
            Verdict.Rejected("attack_phase_known")
        }
}

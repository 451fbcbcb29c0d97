/*
 * Condition that hands Grenades.throws a fixed "no_under_fire_plan" rejection as its fallback
 * verdict and returns what that call decides.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object NoUnderFirePlanGrenadeCondition : Condition {
    override fun evaluate(facts: FactView): Verdict =
        Grenades.throws(facts, Verdict.Rejected("no_under_fire_plan"))
}

/*
 * Planning condition that returns UnderFire.alone's verdict when it gives one, and otherwise
 * allows.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object AloneAllowedCondition : Condition {
    override fun evaluate(facts: FactView): Verdict = UnderFire.alone(facts) ?: Verdict.Allowed
}

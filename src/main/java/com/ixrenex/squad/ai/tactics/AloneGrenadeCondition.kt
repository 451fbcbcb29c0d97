/*
 * Condition that passes UnderFire.firedOnAlone's verdict for these facts to Grenades.throws as its
 * fallback and returns that call's result.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal object AloneGrenadeCondition : Condition {
    override fun evaluate(facts: FactView): Verdict =
        Grenades.throws(facts, UnderFire.firedOnAlone.evaluate(facts))
}

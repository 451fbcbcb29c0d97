/*
 * Orders decision trace entries ascending by their tick, earliest first.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.diagnostics.DecisionTrace

private class DecisionTickOrder : Comparator<DecisionTrace.Decision> {
    override fun compare(a: DecisionTrace.Decision, b: DecisionTrace.Decision): Int =
        compareValues(a.tick, b.tick)
}

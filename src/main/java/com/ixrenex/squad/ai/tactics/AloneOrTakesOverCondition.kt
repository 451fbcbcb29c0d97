package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Condition for the drone strike method: the under-fire verdict if there is
 * one, otherwise whether the drone takes over.
 */
internal object AloneOrTakesOverCondition : Condition {
    override fun evaluate(facts: FactView): Verdict {
        // A non-null under-fire verdict wins over anything the drone wants.
        val self = UnderFire.alone(facts)
        return if (self == null) DroneStrike.takesOver().evaluate(facts) else self
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/** Uses the drone-strike flying verdict if there is one, otherwise the in-hole check. */
internal object NpcFlyingOrInHoleCondition : Condition {
    /**
     * A null from DroneStrike.flying means no verdict, so the in-hole check decides.
     */
    override fun evaluate(facts: FactView): Verdict =
        DroneStrike.flying(facts) ?: UnderFire.inHole().evaluate(facts)
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

object NpcFamilies {

    /** Asks each layer in turn whether the member stands aside; the first verdict wins. */
    fun standsAside(intent: PositionIntent, facts: FactView): Verdict? {
        // The order sets precedence. DroneStrike is asked twice, first about flying and again
        // after UnderFire. Null means no layer decided.
        return DroneStrike.flying(facts)
            ?: ArmourResponse.standsAside(intent, facts)
            ?: UnderFire.duty(intent, facts)
            ?: DroneStrike.standsAside(facts)
            ?: Engage.standsAside(intent, facts)
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Whether the drone is cutting in: allowed when a plan other than standing by
 * is chosen, Unknown while no plan can be chosen.
 */
internal object TakesOverCondition : Condition {
    override fun evaluate(facts: FactView): Verdict {
        // A missing AIRBORNE fact means no drone, so this rejects instead of answering Unknown.
        if (facts.value(DroneFacts.AIRBORNE) == null) return Verdict.Rejected("no_drone")
        return when (DroneStrike.choose(facts)) {
            DroneStrike.Plan.STAND_BY -> Verdict.Rejected(
                facts.value(DroneFacts.HOLD)?.takeIf { it != DroneHold.NONE }?.name?.lowercase()
                    ?: "no_strike_target"
            )
            // No plan chosen means an earlier plan was undecided. The missing fact is not tracked,
            // so all three are listed.
            null -> Verdict.Unknown(setOf(DroneFacts.AIRBORNE.name, DroneFacts.HOLD.name, DroneFacts.OPTIONS.name))
            else -> Verdict.Allowed
        }
    }
}

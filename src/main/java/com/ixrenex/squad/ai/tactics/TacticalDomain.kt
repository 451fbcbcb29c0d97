package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.NetworkNode
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Mission state is read on each evaluation, not when the condition is built; call-off outranks
 * review.
 */
private fun steady(mission: OperationMission): Condition =
    object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            mission.callOff != null -> Verdict.Rejected("calling_off")
            mission.review -> Verdict.Rejected("reviewing")
            else -> Verdict.Allowed
        }
    }

/**
 * Returns null unless SEATS is set and TRAVELLING is true.
 */
private fun boarding(
    mission: SquadMission,
    facts: FactView,
): NetworkNode? = facts.value(TacticalFacts.SEATS)
    ?.takeIf { facts.value(TacticalFacts.TRAVELLING) == true }?.let { plan ->
        NetworkNode(
            "board",
            TacticalDomain.BOARD_TASK.call(Boarding(mission.agent.id, plan)),
        )
    }

private fun spreads(
    intent: PositionIntent,
    failure: LocalPositionFailure,
    facts: FactView,
): Verdict = when {
    // The first failing check names the reason; a tried spread rejects before anything else, and
    // only a true CROWDED allows.
    failure.spreadTried -> Verdict.Rejected("spread_failed")
    !intent.duty.commandsMovement -> Verdict.Rejected("feet_not_his")
    facts.value(TacticalFacts.UNDER_FIRE) == true -> Verdict.Rejected("under_fire")
    facts.value(TacticalFacts.CROWDED) != true -> Verdict.Rejected("not_crowded")
    else -> Verdict.Allowed
}

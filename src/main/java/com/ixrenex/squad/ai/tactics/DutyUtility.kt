package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ExcludedDecision
import com.ixrenex.squad.ai.planning.RankedDecision
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Picks a member's combat duty on a front by scoring a fixed set of options.
 * Each option first decides whether it applies at all; the allowed ones are
 * scored, the duty already held gets [HELD_ADVANTAGE] on top, and the best
 * one wins. A firing member whose winner would be a move keeps firing for up
 * to [FIRE_DWELL_TICKS]. The decision carries the ranked options together
 * with the excluded ones and the reason each was rejected.
 */
internal object DutyUtility {

    const val FRONT_PROPOSAL = "front_proposal"
    const val MOVE_TO_FRONT = "move_to_front"
    const val FIRE_HERE = "fire_here"
    const val OBSERVE_HEIGHT = "observe_height"
    const val TAKE_COVER = "take_cover"

    /**
     * What the options are judged on: the member's duty inputs, whether the
     * front is still to be approached (and where to), and the duty held so far.
     */
    class FrontInputs(
        val inputs: DutyInputs,
        val approach: Boolean,
        val approachAnchor: Point3,
        val held: HeldDuty? = null,
    ) {
        val proposal: FrontProposal get() = inputs.proposal
        val unarmed: Boolean get() = !inputs.primaryAmmo && !inputs.sidearm
        /**
         * Only move proposals can be settled: reached, already firing, or at most 8.0 from the
         * proposed anchor.
         */
        val settled: Boolean
            get() = proposal.duty == CombatDuty.MOVE &&
                    (inputs.reachedMove || inputs.wasFiring ||
                            MemberDuties.distance(inputs.position, proposal.anchor) <= OperationTactics.MOVE_ARRIVAL)
    }

    // Health below WOUNDED sends a member to cover; one already in cover
    // stays there until health reaches RECOVERED.
    const val WOUNDED = 0.4
    const val RECOVERED = 0.55

    const val HELD_ADVANTAGE = 0.1
    const val CLOSE_MARGIN = 0.05
    const val FIRE_DWELL_TICKS = 60L

    private const val FRONT_PROPOSAL_SCORE = 0.6
    private const val MOVE_SCORE = 0.55
    private const val FIRE_HERE_SCORE = 0.5
    private const val HEIGHT_SCORE = 0.75
    // The cover score: a wounded member gets at least COVER_BASE, and the
    // deeper the wound, the more it gets.
    private const val COVER_BASE = 0.9
    /**
     * At health 0.2 the score is 0.9 + 0.1 × (1 − 0.2/0.55) ≈ 0.964, and at 0 it is 1.0. Even 0.9
     * beats the best other option, a held height at 0.85, so an eligible cover always wins.
     */
    private const val COVER_WOUND = 0.1

    private fun allowedIf(test: Boolean, reason: String): Verdict =
        if (test) Verdict.Allowed else Verdict.Rejected(reason)

    fun choose(front: FrontInputs, now: Long): DutyDecision {
        val held = front.held
        val scored = ArrayList<RankedDecision<DutyChoice>>(OPTIONS.size)
        val excluded = ArrayList<ExcludedDecision>(OPTIONS.size)

        for (option in OPTIONS) {
            val verdict = option.eligible(front)
            if (verdict == Verdict.Allowed) {
                val score = option.score(front)
                // The option already held by the member gets a bonus, so a
                // rival has to beat it by a margin
                val weighted = if (held?.rule == option.id) {
                    // A held option already at 1.0 gains nothing.
                    score.copy(value = minOf(1.0, score.value + HELD_ADVANTAGE))
                } else score
                scored += RankedDecision(option.id, option.choice(front), weighted)
            } else {
                excluded += ExcludedDecision(option.id, verdict)
            }
        }

        // Every case leaves one option. An approach allows the move, or cover if unarmed.
        // Otherwise a non-move proposal allows FRONT_PROPOSAL. A move proposal allows FIRE_HERE
        // when settled, else the move, or cover if unarmed.
        check(scored.isNotEmpty()) { "a front proposal always leaves an option: $excluded" }
        // The sort is stable, so equal scores keep the order of OPTIONS.
        scored.sortWith(compareByDescending { it.score.value })
        val ranked = DutyEvaluation(scored, excluded)
        val winner = scored.first()

        // A member that holds a fire duty and would now be sent moving keeps
        // firing, but only for FIRE_DWELL_TICKS since it took the duty.
        val continuing = held?.takeIf {
            // Only a duty held under one of these options qualifies. With since at 100, firing is
            // kept through now 159, and from 160 the move wins.
            it.rule in optionIds &&
                    it.choice.duty == CombatDuty.FIRE &&
                    winner.value.duty == CombatDuty.MOVE &&
                    now - it.since < FIRE_DWELL_TICKS
        }
        // When the dwell applies, the held duty is returned although the ranking still lists the
        // scored winner first.
        return DutyDecision(continuing?.let { RuledDuty(it.rule, it.choice) }
            ?: RuledDuty(winner.id, winner.value), ranked)
    }

    private class Option(
        val id: String,
        val eligible: (FrontInputs) -> Verdict,
        val score: (FrontInputs) -> UtilityScore,
        val choice: (FrontInputs) -> DutyChoice,
    )

    private val OPTIONS: List<Option> = listOf(
        Option(
            id = FRONT_PROPOSAL,
            eligible = { front ->
                allowedIf(
                    front.proposal.duty != CombatDuty.MOVE && !front.approach,
                    if (front.approach) "post_beyond_reach" else "proposal_moves",
                )
            },
            score = { UtilityScore(FRONT_PROPOSAL_SCORE, reason = "front_shape") },
            choice = { front -> DutyChoice(front.proposal.duty, front.proposal.anchor) },
        ),
        Option(
            id = MOVE_TO_FRONT,
            eligible = { front ->
                when {
                    front.unarmed -> Verdict.Rejected("no_ammunition")
                    else -> allowedIf(
                        front.proposal.duty == CombatDuty.MOVE && !front.settled || front.approach,
                        if (front.settled) "settled" else "post_in_reach",
                    )
                }
            },
            score = { UtilityScore(MOVE_SCORE, reason = "close_up") },
            // While the front is still to be approached, move to the approach
            // anchor instead of the proposed one.
            choice = { front ->
                DutyChoice(
                    duty = CombatDuty.MOVE,
                    anchor = if (front.approach) front.approachAnchor else front.proposal.anchor,
                )
            },
        ),
        Option(
            id = FIRE_HERE,
            eligible = { front -> allowedIf(front.settled, "not_settled") },
            score = { UtilityScore(FIRE_HERE_SCORE, reason = "settled") },
            choice = { front -> DutyChoice(CombatDuty.FIRE, front.inputs.position) },
        ),
        Option(
            id = OBSERVE_HEIGHT,
            eligible = { front ->
                when {
                    !front.inputs.heightRole -> Verdict.Rejected("not_a_height_role")
                    front.unarmed -> Verdict.Rejected("no_ammunition")
                    else -> allowedIf(front.inputs.height != null, "no_rise")
                }
            },
            score = { UtilityScore(HEIGHT_SCORE, reason = "rise_by_front") },
            choice = { front -> DutyChoice(CombatDuty.OBSERVE, front.inputs.height!!) },
        ),
        Option(
            id = TAKE_COVER,
            eligible = { front ->
                val gate = when {
                    front.unarmed -> true
                    // A member outside cover enters below 0.4, but one holding TAKE_COVER leaves
                    // only at 0.55 or above. An unarmed member is always eligible.
                    front.inputs.health < if (front.held?.rule == TAKE_COVER) RECOVERED else WOUNDED -> true
                    else -> false
                }
                allowedIf(gate, "fit")
            },
            score = { front ->
                if (front.unarmed) UtilityScore(1.0, reason = "no_ammunition")
                else UtilityScore(
                    // Grows continuously as health falls below RECOVERED.
                    minOf(1.0, COVER_BASE + COVER_WOUND * (1.0 - front.inputs.health / RECOVERED)),
                    reason = "wounded",
                )
            },
            choice = { front -> DutyChoice(CombatDuty.TAKE_COVER, front.inputs.position) },
        ),
    )

    /**
     * Must stay below OPTIONS, since object properties initialize in order and OPTIONS would not
     * be set yet.
     */
    val optionIds: List<String> = OPTIONS.map { it.id }
}

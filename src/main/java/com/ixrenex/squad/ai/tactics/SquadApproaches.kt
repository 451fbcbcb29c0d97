package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.Consideration
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.ResponseCurve
import com.ixrenex.squad.ai.planning.UtilityFactor
import com.ixrenex.squad.ai.planning.UtilityScore

/**
 * Eligibility and scoring of the squad's approaches.
 */
object SquadApproaches {

    /** Flank base score, raised by readiness and lowered by losses beyond the allowance. */
    private const val FLANK_BASE = 0.5
    private const val FLANK_READINESS = 0.3
    private const val FLANK_LOSS_ALLOWANCE = 0.3
    private const val FLANK_LOSSES = 2.0
    private const val FRONTAL = 0.45

    /** Consideration curve parameters. */
    private const val OUTNUMBERED_FLOOR = 0.6
    private const val OUTNUMBERED = 0.7
    private const val EVEN = 1.3
    private const val UNSUPPORTED_FLOOR = 0.85
    private const val FAR_FLOOR = 0.4
    private const val FAR = 160.0
    private const val NEAR = 48.0
    private const val DAYLIGHT_FLOOR = 0.9
    private const val DARK = 0.3

    /**
     * Gives "flank" and "frontal"; of matches ids back against these.
     */
    fun methodId(approach: SquadApproach): String = approach.name.lowercase()

    /** The approach named by [id], or null when it names no known approach. */
    fun of(id: String): SquadApproach? = SquadApproach.entries.find { methodId(it) == id }

    /** Flanking needs an open flank; a frontal is always possible. */
    fun eligible(approach: SquadApproach): Condition = when (approach) {
        // The fact's value is the test itself; when it fails, the reason is "flank_closed".
        SquadApproach.FLANK -> Condition.test(TacticalFacts.FLANK_OPEN, "flank_closed") { it }
        SquadApproach.FRONTAL -> Condition.ALWAYS
    }

    /**
     * The score of [approach] at [facts]. The approach currently held gets a small bonus so it is not
     * dropped for a marginally better one.
     */
    fun score(approach: SquadApproach, facts: FactView): UtilityScore {
        val situation = facts.value(TacticalFacts.SITUATION)
        val a = situation?.assessment ?: SquadAssessment()
        val score = when (approach) {
            // Losses up to 0.3 cost nothing: with ready 1.0 and losses 0.5 the base is 0.5 + 0.3 -
            // 0.2 * 2 = 0.4, clamped to 0..1.
            SquadApproach.FLANK -> UtilityScore.product(
                (FLANK_BASE + (situation?.readyFraction ?: 0.0) * FLANK_READINESS -
                    ((situation?.lossFraction ?: 0.0) - FLANK_LOSS_ALLOWANCE).coerceAtLeast(0.0) * FLANK_LOSSES)
                    .coerceIn(0.0, 1.0),
                listOf(
                    Consideration("force", a.forceRatio, ResponseCurve.floored(OUTNUMBERED_FLOOR, OUTNUMBERED, EVEN)),
                    Consideration("fire_support", a.fireSupport, ResponseCurve.floored(UNSUPPORTED_FLOOR, 0.0, 1.0)),
                    Consideration("objective_distance", a.objectiveDistance, ResponseCurve.floored(FAR_FLOOR, FAR, NEAR)),
                    Consideration("light", a.light, ResponseCurve.floored(DAYLIGHT_FLOOR, 1.0, DARK)),
                ),
                "flank",
            )
            // With no considerations, frontal has a fixed 0.45, so flank must beat that to be
            // preferred.
            SquadApproach.FRONTAL -> UtilityScore.product(FRONTAL, emptyList(), "frontal")
        }
        val held = facts.value(TacticalFacts.APPROACH) == approach
        // A zero score gets no bonus. The cap means the held factor records 0.12 even when less
        // was added, as with 0.95 rising to 1.0.
        return if (held && score.value > 0.0) {
            score.copy(minOf(1.0, score.value + 0.12), score.factors + UtilityFactor("held", 0.12))
        } else {
            score
        }
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Consideration
import com.ixrenex.squad.ai.planning.ResponseCurve
import com.ixrenex.squad.ai.planning.UtilityScore

object Advance : SquadStrategy {
    override val reason = "advance_capacity"

    // Base score rises with the squad's ready fraction; low ammo, being
    // outnumbered or being wounded pull it down (force and health only to their floors).
    private const val BASE = 0.55
    private const val READINESS = 0.2

    private const val FULL_AMMO = 0.5
    private const val OUTNUMBERED_FLOOR = 0.6
    private const val OUTNUMBERED = 0.5
    private const val EVEN = 1.5
    private const val WOUNDED_FLOOR = 0.7
    private const val WOUNDED = 0.4
    private const val HEALTHY = 0.8

    // Allowed when pressing a continuing offensive, when out of contact,
    // or while retreating.
    override fun allowed(situation: CombatSituation): Boolean =
        situation.offensive && situation.continuation || !situation.contact || situation.retreating

    override fun score(situation: CombatSituation): UtilityScore {
        val assessment = situation.assessment
        // A ready fraction of 0.5 gives 0.55 + 0.5 * 0.2 = 0.65, and a fraction of 1 gives 0.75.
        val readiness = BASE + situation.readyFraction * READINESS
        // Ammo only counts while attacking and not retreating.
        val ammo = if (situation.offensive && !situation.retreating) assessment.ammo else null
        return UtilityScore.product(
            readiness, listOf(
                Consideration("ammo", ammo, ResponseCurve.linear(0.0, FULL_AMMO)),
                Consideration(
                    "force", assessment.forceRatio,
                    ResponseCurve.floored(OUTNUMBERED_FLOOR, OUTNUMBERED, EVEN),
                ),
                Consideration(
                    "health", assessment.health,
                    ResponseCurve.floored(WOUNDED_FLOOR, WOUNDED, HEALTHY),
                ),
            ), reason,
        )
    }

    // Walk where it is sent, unless retreating on legs: then the move is no longer cautious.
    override fun shape(intent: PositionIntent, shaping: SquadShaping): PositionIntent =
        if (shaping.retreating && intent.legs) intent.copy(legs = false) else intent
}

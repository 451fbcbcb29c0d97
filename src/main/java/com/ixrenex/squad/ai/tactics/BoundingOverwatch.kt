/*
 * Gates and scores the bounding-overwatch strategy: allowed admits a squad in contact,
 * unscattered, with enough movers and moving teams; score turns fire and readiness into a utility
 * multiplier; shape passes the intent through unchanged.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.UtilityScore

/**
 * Bounding overwatch: half the squad moves while the other watches, then they trade.
 */
internal object BoundingOverwatch : SquadStrategy {

    /** Below four movers the squad does not bound. */
    const val MIN_MOVERS = 4

    override val reason = "bound_under_fire"

    private const val UNDER_FIRE = 0.62
    private const val UNTOUCHED = 0.30

    override fun allowed(situation: CombatSituation): Boolean {
        if (!(situation.contact && !situation.scattered && !situation.coverStalled)) return false
        if (situation.movers < MIN_MOVERS || situation.movingTeams < 2) return false
        // A retreating squad qualifies on this alone; otherwise it must be on the offensive,
        // continuing, and not facing a higher enemy.
        return situation.retreating || (situation.offensive && situation.continuation
            && !situation.higherEnemy)
    }

    override fun score(situation: CombatSituation): UtilityScore {
        // Under fire with readyFraction 0.5 this gives 0.62 + 0.5 × 0.30 = 0.77, while an
        // untouched, fully ready squad gets 0.30 + 0.30 = 0.60.
        val multiplier = (if (situation.underFire || situation.retreating) UNDER_FIRE else UNTOUCHED) +
            situation.readyFraction * BOUND_READINESS
        return UtilityScore.product(multiplier, emptyList(), reason)
    }

    override fun shape(intent: PositionIntent, shaping: SquadShaping): PositionIntent = intent

    private const val BOUND_READINESS = 0.30
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.UtilityFactor
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Eligibility and scoring of combat strategies as squad methods.
 *
 * While another method is held and locked, a challenger is [Verdict.Rejected]
 * rather than merely out-scored, and the held method gets a small utility
 * advantage.
 */
object SquadManners {
    const val MINIMUM_TICKS = 40L

    /** The utility advantage the held method is lent. */
    const val ADVANTAGE = 0.12

    /**
     * Ids are the lowercased enum names, and of matches them exactly, so a mixed-case id finds
     * nothing and returns null.
     */
    fun methodId(strategy: CombatStrategy): String = strategy.name.lowercase()

    fun of(id: String): CombatStrategy? = CombatStrategy.entries.find { methodId(it) == id }

    /**
     * Allowed iff the situation qualifies, unless some *other* method is held,
     * locked, and still allowed in the situation.
     */
    fun eligible(strategy: CombatStrategy): Condition = object : Condition {
        override fun evaluate(facts: FactView): Verdict {
            // A missing situation gives Unknown, naming that fact, instead of a rejection.
            val situation = facts.value(TacticalFacts.SITUATION) ?: return Verdict.Unknown(setOf(TacticalFacts.SITUATION.name))
            val held = facts.value(TacticalFacts.MANNER)
            return when {
                // The strategy's own rules are checked first, so a disallowed strategy reports its
                // own reason even while another method is locked.
                !strategy.rules.allowed(situation) -> Verdict.Rejected(strategy.rules.reason)
                // The lock only keeps out other strategies while the held method is still allowed
                // here. The held strategy itself is never rejected by it.
                held != null && held != strategy && facts.value(TacticalFacts.MANNER_LOCK) == true && held.rules.allowed(situation) -> {
                    val why = "incumbent_minimum"
                    Verdict.Rejected(why)
                }
                else -> Verdict.Allowed
            }
        }
    }

    /** Incumbency is a small utility advantage, capped at 1.0. */
    fun score(strategy: CombatStrategy, facts: FactView): UtilityScore {
        val situation = facts.value(TacticalFacts.SITUATION) ?: return UtilityScore.NEUTRAL
        val score = strategy.rules.score(situation)
        val incumbent = facts.value(TacticalFacts.MANNER) == strategy
        // Only a positive score gets the advantage. For example, 0.5 becomes 0.62, 0.95 is capped
        // at 1.0, and 0.0 stays 0.0.
        return if (incumbent && score.value > 0.0) {
            score.copy(value = (score.value + ADVANTAGE).coerceAtMost(1.0), factors = score.factors + UtilityFactor("held", ADVANTAGE))
        } else {
            score
        }
    }
}

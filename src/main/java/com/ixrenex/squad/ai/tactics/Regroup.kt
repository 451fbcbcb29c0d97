package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.UtilityScore

/**
 * When the squad is scattered on the offensive, members move to the rally point so the
 * squad closes back up.
 */
internal object Regroup : SquadStrategy {
    override val reason = "scattered"

    private const val SCORE = 0.9

    /**
     * regrouping keeps this allowed after the squad is no longer scattered, until it has gathered
     * or the regroup is spent.
     */
    override fun allowed(situation: CombatSituation): Boolean =
        situation.offensive && !situation.flanking &&
            !situation.gathered && !situation.regroupSpent &&
            (situation.scattered || situation.regrouping)

    /**
     * Fixed score with no factors; whether it runs is decided by allowed.
     */
    override fun score(situation: CombatSituation): UtilityScore =
        UtilityScore.product(SCORE, emptyList(), reason)

    /**
     * Members following orders or searching keep their duty. Without a rally point no intent
     * changes.
     */
    override fun shape(intent: PositionIntent, shaping: SquadShaping): PositionIntent =
        shaping.rally
            ?.takeUnless { intent.duty == CombatDuty.FOLLOW_ORDER || intent.duty == CombatDuty.SEARCH }
            ?.let { intent.copy(duty = CombatDuty.MOVE, anchor = it) }
            ?: intent
}

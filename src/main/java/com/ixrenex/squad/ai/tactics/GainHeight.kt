package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.UtilityScore

/**
 * Offensive strategy for contact with an enemy on higher ground.
 */
internal object GainHeight : SquadStrategy {
    override val reason: String = "enemy_above"

    private const val SCORE: Double = 0.93

    /** Blocks below the origin applied to the shaped intent. */
    private const val DROP: Int = 2

    private const val ELEVATION_WEIGHT: Double = 3.0

    /**
     * All three must hold: contact, an enemy higher up, and an offensive posture.
     */
    override fun allowed(situation: CombatSituation): Boolean =
        situation.contact && situation.higherEnemy && situation.offensive

    override fun score(situation: CombatSituation): UtilityScore =
        UtilityScore.product(SCORE, emptyList(), reason)

    /**
     * Only minimumHeight and elevationWeight change; copy keeps every other field. Origin y 64 gives minimumHeight
     * 62.
     */
    override fun shape(
        intent: PositionIntent,
        shaping: SquadShaping,
    ): PositionIntent =
        intent.copy(
            minimumHeight = intent.origin.y - DROP,
            elevationWeight = ELEVATION_WEIGHT,
        )
}

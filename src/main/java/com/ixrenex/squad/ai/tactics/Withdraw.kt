package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.Consideration
import com.ixrenex.squad.ai.planning.ResponseCurve
import com.ixrenex.squad.ai.planning.UtilityScore
import kotlin.math.hypot

/**
 * Falling back away from the pressure after heavy losses when there is no
 * continuation, reinforcement or retreat under way.
 */
internal object Withdraw : SquadStrategy {
    override val reason = "losses_without_continuation"

    private const val SCORE = 0.95
    private const val STRONG_FLOOR = 0.5
    private const val STRONG = 1.5
    private const val OUTNUMBERED = 0.5
    private const val SUPPLIED_FLOOR = 0.8
    private const val SUPPLIED = 0.8
    private const val DRY = 0.2
    private const val MIN_LENGTH = 0.01
    private const val DISTANCE = 48
    private const val LOSSES = 0.4
    private const val EXPOSURE_WEIGHT = 10.0

    /**
     * All five conditions must hold, and losses count from 40% inclusive.
     */
    override fun allowed(situation: CombatSituation) =
        situation.incoming &&
            situation.lossFraction >= LOSSES &&
            !situation.continuation &&
            !situation.reinforced &&
            !situation.retreating

    override fun score(situation: CombatSituation) = with(situation.assessment) {
        UtilityScore.product(
            SCORE,
            listOf(
                Consideration("force", forceRatio, ResponseCurve.floored(OUTNUMBERED, STRONG, STRONG_FLOOR)),
                Consideration("ammo", ammo, ResponseCurve.floored(SUPPLIED_FLOOR, SUPPLIED, DRY)),
            ),
            reason,
        )
    }

    // Moves DISTANCE blocks directly away from the focus, or from the anchor when
    // there is none; intents following an order are left unchanged.
    override fun shape(intent: PositionIntent, shaping: SquadShaping): PositionIntent {
        if (intent.duty == CombatDuty.FOLLOW_ORDER) return intent
        val directionX = intent.origin.x - (intent.focus?.x ?: intent.anchor.x)
        // Without a focus the anchor is shifted one unit in z, so an origin on the anchor still
        // gets a direction, toward negative z.
        val directionZ = intent.origin.z - (intent.focus?.z ?: (intent.anchor.z + 1))
        // The floor avoids division by zero. If origin equals focus, the direction is zero and the
        // anchor stays at origin.
        val length = hypot(directionX, directionZ).coerceAtLeast(MIN_LENGTH)
        // Example: origin (10, y, 0) with focus (0, _, 0) gives direction (10, 0), length 10 and
        // anchor (58, y, 0). Height never changes.
        return intent.copy(
            duty = CombatDuty.MOVE,
            anchor = Point3(
                intent.origin.x + directionX / length * DISTANCE,
                intent.origin.y,
                intent.origin.z + directionZ / length * DISTANCE,
            ),
            requireCover = false,
            requireShelter = false,
            exposureWeight = EXPOSURE_WEIGHT,
            standoff = 0.0,
            hold = false,
        )
    }
}

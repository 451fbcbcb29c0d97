/*
 * Gates, rates and orients the four ways a main effort can reach the enemy, all from one optional
 * ManoeuvreAssessment. The eligible method wraps the gating in a Condition, so the checks run each
 * time the Condition is evaluated. The score method multiplies a fixed base per option by route,
 * rise or defence considerations taken from the assessment's chosen side or height. The offset
 * method supplies the bearing, and methodId and of convert between options and lowercase ids.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.Consideration
import com.ixrenex.squad.ai.planning.ResponseCurve
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict
import kotlin.math.abs

object OperationManoeuvres {

    const val MAX_DEFENCE: Double = 64.0

    /**
     * Shared top of the rise curves for both flanks and the height option.
     */
    private const val HIGH = 8.0

    /** Base scores and response-curve bounds for each option. */
    private const val ENVELOP = 0.6
    private const val FLANK_BASE = 0.7
    private const val SHORT_ROUTE = 40.0
    private const val LONG_ROUTE = 160.0
    private const val LONG_FLOOR = 0.3
    private const val FLAT_FLOOR = 0.7
    private const val HEIGHT_BASE = 0.75
    private const val HEIGHT_FLOOR = 0.6
    private const val NEAR_FLOOR = 0.5
    private const val NEAR_LIMIT = 64.0
    private const val CLOSE = 24.0

    const val MIN_RISE: Double = 4.0

    /** Bounds, in radians either side, of a bearing that counts as a flank. */
    private const val MIN_STAND = Math.PI / 6

    private const val MAX_STAND = Math.PI / 2

    /** Whether [offset] lies between thirty and ninety degrees to either side. */
    fun flankStand(offset: Double): Boolean = abs(offset) in MIN_STAND..MAX_STAND

    /**
     * Checks run in order. ENVELOP passes even with a null assessment, and otherwise a null
     * assessment is rejected as not_two_groups before any other check. A flank whose side exists
     * but has no rise is still rejected as side_unknown.
     */
    fun eligible(option: OperationManoeuvre, input: ManoeuvreAssessment?): Condition = Condition { if (option == OperationManoeuvre.ENVELOP) Verdict.Allowed else if (input == null) Verdict.Rejected("not_two_groups") else if (option == OperationManoeuvre.FROM_HEIGHT) if (input.height != null) Verdict.Allowed else Verdict.Rejected("no_height") else if (side(option, input)?.rise == null) Verdict.Rejected("side_unknown") else Verdict.Allowed }

    fun score(option: OperationManoeuvre, input: ManoeuvreAssessment?): UtilityScore = when (option) {
        OperationManoeuvre.ENVELOP -> UtilityScore.product(ENVELOP, emptyList(), methodId(option))
        OperationManoeuvre.FLANK_LEFT, OperationManoeuvre.FLANK_RIGHT -> {
            val side = input?.let { side(option, it) }
            UtilityScore.product(FLANK_BASE, listOf(Consideration("route", side?.route, ResponseCurve.floored(LONG_FLOOR, LONG_ROUTE, SHORT_ROUTE)), Consideration("rise", side?.rise, ResponseCurve.floored(FLAT_FLOOR, 0.0, HIGH))), methodId(option))
        }
        OperationManoeuvre.FROM_HEIGHT -> {
            val height = input?.height
            UtilityScore.product(HEIGHT_BASE, listOf(Consideration("rise", height?.rise, ResponseCurve.floored(HEIGHT_FLOOR, MIN_RISE, HIGH)), Consideration("defence", height?.defence, ResponseCurve.floored(NEAR_FLOOR, NEAR_LIMIT, CLOSE))), methodId(option))
        }
    }

    /**
     * The bearing offset for [option] from the main effort's line of advance, in radians, or null
     * when it has none.
     */
    fun offset(option: OperationManoeuvre, input: ManoeuvreAssessment?): Double? = when (option) {
        // Sixty degrees either way, which falls inside the thirty-to-ninety band that flankStand
        // accepts; left is positive.
        OperationManoeuvre.FLANK_LEFT -> Math.PI / 3
        OperationManoeuvre.FLANK_RIGHT -> -Math.PI / 3
        OperationManoeuvre.FROM_HEIGHT -> input?.height?.offset
        OperationManoeuvre.ENVELOP -> null
    }

    /**
     * Every option other than FLANK_LEFT reads the right side, so this is only meaningful for the
     * two flanks.
     */
    private fun side(option: OperationManoeuvre, input: ManoeuvreAssessment): ManoeuvreAssessment.Side? = if (option == OperationManoeuvre.FLANK_LEFT) input.left else input.right
    fun methodId(option: OperationManoeuvre): String = option.name.lowercase()
    /**
     * An unknown id gives null; "from_height" maps back to FROM_HEIGHT.
     */
    fun of(id: String): OperationManoeuvre? = OperationManoeuvre.entries.firstOrNull { methodId(it) == id }
}

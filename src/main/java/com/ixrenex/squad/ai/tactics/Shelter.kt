package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.Verdict

/**
 * The overhead-cover predicate, the eligibility check for the shelter
 * strategy, and the intent that takes cover under a roof.
 */
object Shelter {
    const val RADIUS = 24

    /**
     * Heights are list indices, with 0 as the standing cell. A list of three cells or fewer is
     * never covered.
     */
    const val ROOF_MIN = 2
    const val ROOF_MAX = 5

    /** Horizontal distance from a recorded failure within which a roof is
     *  ruled out. */
    const val FAILED_NEAR = 3.0

    /** Cells upward from the standing cell, by height: covered when some
     *  cell at a height in ROOF_MIN..ROOF_MAX has its first flag set and its
     *  second clear. */
    fun covered(above: List<Pair<Boolean, Boolean>>): Boolean =
        above.withIndex().any { (height, step) ->
            val (dry, solid) = step
            height in ROOF_MIN..ROOF_MAX && dry && !solid
        }

    /** A shelter strategy may be chosen: a roof is known, no recorded
     *  failure lies near it, the bot is not in a hole, has no fire sector,
     *  and is neither attacking nor under orders. */
    fun eligible(intent: PositionIntent): Condition = Condition { facts ->
        when {
            // Checked first, so the !! on ROOF below cannot throw.
            facts.value(TacticalFacts.ROOF) == null -> Verdict.Rejected("no_roof")
            // Height is ignored: a failure at (2, y, 2) beside a roof at (0, y', 0) is 2.83 away,
            // within 3, so it is rejected.
            failedAt(facts.value(TacticalFacts.ROOF_FAILURE), facts.value(TacticalFacts.ROOF)!!) ->
                Verdict.Rejected("roof_unreachable")
            (facts.value(TacticalFacts.DIGS) ?: 0) > 0 -> Verdict.Rejected("in_hole")
            facts.value(TacticalFacts.FIRE_SECTOR) != null -> Verdict.Rejected("fire_sector")
            // The checks run in order, so only the first failing one gives the reason.
            intent.assault || intent.ordered -> Verdict.Rejected("keeps_moving")
            else -> Verdict.Allowed
        }
    }

    /** Whether a recorded failure lies within FAILED_NEAR of the roof,
     *  measured horizontally. */
    fun failedAt(failed: com.ixrenex.squad.ai.coordination.Point3?, roof: com.ixrenex.squad.ai.coordination.Point3): Boolean =
        failed != null && kotlin.math.hypot(failed.x - roof.x, failed.z - roof.z) <= FAILED_NEAR

    /** The intent that takes cover under the roof. */
    fun post(intent: PositionIntent, roof: com.ixrenex.squad.ai.coordination.Point3): PositionIntent = intent.copy(
        duty = CombatDuty.TAKE_COVER,
        anchor = roof,
        roofed = true,
        assault = false,
        ordered = false,
        focus = null,
        hold = false,
    )
}

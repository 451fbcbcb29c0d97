package com.ixrenex.squad.ai.tactics

/**
 * Strength arithmetic for a side: the posture it opens a fight with ([Start]) and how its losses
 * judge an operation ([OperationStanding]).
 */
object CombatStrength {

    /**
     * The posture a side opens contact with: a remnant below [REMNANT_SHARE] of its full strength,
     * a side where at least half the living are dry goes to resupply if it can, otherwise it attacks.
     */
    fun start(count: Count, canResupply: Boolean): Start = when {
        // Checked first, so a remnant never resupplies. With full 9, living 2 is a remnant; living
        // 3 is not.
        count.living < count.full * REMNANT_SHARE -> Start.REMNANT
        // Same test as poorChances; living > 0 keeps an empty side from resupplying. Living 4,
        // able 2 resupplies.
        canResupply && count.living > 0 && count.dry * 2 >= count.living -> Start.RESUPPLY
        else -> Start.ATTACK
    }

    /** Below this share of full strength a side counts as a remnant. */
    const val REMNANT_SHARE = 1.0 / 3.0

    /** True when at least half of the living members are dry. */
    fun poorChances(count: Count): Boolean = count.living > 0 && count.dry * 2 >= count.living

    /**
     * @property full the squad at its full head count.
     * @property living members still standing.
     * @property able living members that can still fight.
     */
    data class Count(val full: Int, val living: Int, val able: Int) {
        /** Living members that are not able. */
        val dry: Int get() = living - able
    }

    enum class Start {
        REMNANT,
        RESUPPLY,
        ATTACK
    }

    /**
     * The verdict on an operation from the share of [base] that is no longer [able].
     */
    fun standing(able: Int, base: Int): OperationStanding {
        // A zero or negative base skips the division and counts as steady.
        if (base <= 0) return OperationStanding.STEADY
        // Able 6 of base 10 gives 0.4, a review; able 4 gives 0.6, withdraw.
        val lost = 1.0 - able.toDouble() / base
        return when {
            lost >= WITHDRAW_AT -> OperationStanding.WITHDRAW
            lost >= HOLD_AT -> OperationStanding.REVIEW
            else -> OperationStanding.STEADY
        }
    }

    /** Loss share at which an operation is reviewed. */
    const val HOLD_AT = 0.3

    /** Loss share at which a side withdraws. */
    const val WITHDRAW_AT = 0.6
}

package com.ixrenex.squad.ai.tactics

/**
 * The squad's standing fitness for a fight; every value is null when unknown.
 */
data class SquadAssessment(
    /** Own strength over the enemy's. */
    val forceRatio: Double? = null,
    val ammo: Double? = null,
    val health: Double? = null,
    /** Distance to the objective. */
    val objectiveDistance: Double? = null,
    /** The squad's supporting fire. */
    val fireSupport: Double? = null,
    /** Local light level. */
    val light: Double? = null,
    /** Time since the last contact. */
    val sinceContact: Double? = null,
) {

    /**
     * Halves round to even: of(2.5, 1.0) is 2.0, and of(3.5, 1.0) is 4.0.
     */
    companion object {

        /** [value] rounded to the nearest multiple of [step]. */
        fun of(value: Double, step: Double): Double = Math.rint(value / step) * step
    }
}

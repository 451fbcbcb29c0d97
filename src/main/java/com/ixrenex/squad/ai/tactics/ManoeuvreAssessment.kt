package com.ixrenex.squad.ai.tactics

/**
 * The numbers a manoeuvre assessment records: an optional left and right side
 * and an optional height stand.
 */
data class ManoeuvreAssessment(
    val left: Side? = null,
    val right: Side? = null,
    val height: HeightStand? = null,
) {
    /**
     * One side's route and rise; a null rise is kept distinct from a rise of zero.
     */
    data class Side(val route: Double, val rise: Double?)

    /** A raised stand: lateral offset, rise, height over allies and defence value. */
    data class HeightStand(val offset: Double, val rise: Double, val overAllies: Double, val defence: Double)
}

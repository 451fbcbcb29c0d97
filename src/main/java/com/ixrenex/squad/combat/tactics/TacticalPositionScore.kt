/*
 * Ranks route scores: non-open first, then lower exposure, then lower cost.
 */
package com.ixrenex.squad.combat.tactics

/** Tactical route score. Lower is better. */
internal data class TacticalPositionScore(val open: Boolean, val exposure: Int, val cost: Double) : Comparable<TacticalPositionScore> {
    /**
     * False sorts before true, so a non-open score wins before exposure counts.
     */
    override fun compareTo(other: TacticalPositionScore): Int = compareValuesBy(this, other, { it.open }, { it.exposure }, { it.cost })
    fun sameRouteTier(other: TacticalPositionScore): Boolean = open == other.open && exposure == other.exposure
}

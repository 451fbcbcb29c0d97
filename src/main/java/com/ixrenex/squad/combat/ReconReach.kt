package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import kotlin.math.max

/**
 * Recon distances: [start] is the opening reach, [floor] the smallest reach, and [step] the distance between steps.
 */
data class ReconReach(val start: Double, val floor: Double, val step: Double) {
    companion object {
        const val MAX_START = 128.0
        const val MIN_START = 24.0
        const val MIN_FLOOR = 16.0
        const val MIN_STEP = 8.0
        private const val STEPS = 5.0
        private const val MAX_LIGHT = 15

        fun of(light: Int, weather: SpottingTime.Weather, rank: NpcRank): ReconReach {
            // Light is clamped to 0..15 before choosing its band.
            val band = SpottingTime.Light.of(light.coerceIn(0, MAX_LIGHT))
            val cutoff = band.cutoff * weather.reachFactor
            val sees = cutoff * SpottingTime.Observer.of(rank, NpcClass.SCOUT).cutoffFactor
            val seen = cutoff * SpottingTime.Observer.of(NpcRank.ELITE, NpcClass.RIFLEMAN).cutoffFactor * 0.8
            // Start halfway between what this rank sees as a scout and what an elite rifleman sees; the floor is the latter.
            val start = ((sees + seen) / 2).coerceIn(MIN_START, MAX_START)
            // The floor never exceeds start. Step is start / 5 but at least 8: a start of 60 gives
            // 12, and a start of 24 gives 8.
            return ReconReach(start, seen.coerceIn(MIN_FLOOR, start), max(MIN_STEP, start / STEPS))
        }
    }
}

package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank

/**
 * Spotting time: how long a target must be observed before it is spotted, or `null` when it is
 * beyond the observer's reach. The base time grows with the square of the distance and is scaled
 * by the target's light, weather and size, the observer, the position in the view cone, the
 * target's stance and the grass blocks in between.
 */
object SpottingTime {

    /** Bright light shortens the spotting time by this factor. */
    private const val SPEEDUP = 1.2

    /** Base time plus a distance term growing quadratically relative to [REFERENCE_DISTANCE]. */
    private const val BASE_SECONDS = 0.2
    private const val DISTANCE_SECONDS = 0.3
    private const val REFERENCE_DISTANCE = 50.0

    /** Time factor at the edge of the view cone (1.0 at its centre). */
    private const val CONE_EDGE_FACTOR = 2.0

    /** Stance factors on the spotting time. */
    private const val CROUCHING_FACTOR = 1.5
    private const val SPRINTING_FACTOR = 0.7

    /** Time factor per grass block between observer and target. */
    private const val GRASS_FACTOR = 1.5

    /** Highest light level. */
    private const val MAX_LIGHT = 15

    /** Reach factor against a stealthy target. */
    const val SCOUT_HIDDEN_REACH = 0.8

    /** Speed-up of a wary observer. */
    const val WARY_FACTOR = 1.25

    /** Time factor against a stealthy target. */
    const val SCOUT_HIDDEN_TIME = 1.6

    /** Light bands at the target: time factor, spotting cutoff distance and hit factor. */
    enum class Light(val from: Int, val timeFactor: Double, val cutoff: Double, val hitFactor: Double) {
        /**
         * 1 / 1.2 gives about 0.83, so full light spots faster than the neutral factor of 1.0.
         */
        BRIGHT(12, 1.0 / SPEEDUP, 128.0, 1.0),
        DIM(9, 1.3333333333333335, 90.0, 0.9),
        LOW(6, 2.0, 64.0, 0.8),
        DARK(3, 3.3333333333333335, 45.0, 0.7),
        BLACK(0, 5.0, 32.0, 0.6);

        companion object {
            /** Band for a light level (0..15). */
            fun of(level: Int): Light = entries.first { level >= it.from }
        }
    }

    /** Weather factors on spotting time and reach. */
    enum class Weather(val timeFactor: Double, val reachFactor: Double) {
        CLEAR(1.0, 1.0), RAIN(1.25, 0.8), SNOW(1.4, 0.7), STORM(1.25, 0.8)
    }

    /** Target size factors on spotting time and reach. */
    enum class Size(val timeFactor: Double, val reachFactor: Double) {
        PERSON(1.0, 1.0), DRONE(2.0, 0.6), HELICOPTER(0.6, 2.0)
    }

    /**
     * Observer factors on the spotting time and the cutoff distance. Defaults are neutral.
     */
    data class Observer(val timeFactor: Double = 1.0, val cutoffFactor: Double = 1.0) {
        companion object {
            private const val SNIPER_TIME = 0.7
            private const val SNIPER_CUTOFF = 1.2

            private const val MORTAR_CUTOFF = 1.5

            private const val DRONE_OPERATOR_CUTOFF = 1.25

            /** Observer for an NPC of the given rank and class. */
            fun of(rank: NpcRank, npcClass: NpcClass): Observer {
                val specTime = when (npcClass) {
                    NpcClass.SNIPER -> SNIPER_TIME
                    NpcClass.SCOUT -> SCOUT_TIME
                    else -> 1.0
                }
                // For example, a RECRUIT SNIPER gets a time factor of 2.0 * 0.7 = 1.4 and a cutoff
                // factor of 0.7 * 1.2 = 0.84.
                return Observer(
                    timeFactor = rankTime(rank) * specTime, cutoffFactor = rankCutoff(rank) * classCutoff(npcClass)
                )
            }

            private fun classCutoff(npcClass: NpcClass) = when (npcClass) {
                NpcClass.SNIPER -> SNIPER_CUTOFF
                NpcClass.SCOUT -> SCOUT_CUTOFF
                NpcClass.MORTAR, NpcClass.MORTAR_OPERATOR, NpcClass.MORTAR_LOADER -> MORTAR_CUTOFF
                NpcClass.DRONE_OPERATOR -> DRONE_OPERATOR_CUTOFF
                else -> 1.0
            }

            private val RANK_TIME = mapOf(NpcRank.RECRUIT to 2.0, NpcRank.REGULAR to 1.5, NpcRank.VETERAN to 1.25, NpcRank.ELITE to SPEEDUP / SPEEDUP)
            private val RANK_CUTOFF = mapOf(NpcRank.RECRUIT to 0.7, NpcRank.REGULAR to 0.8, NpcRank.VETERAN to 0.9, NpcRank.ELITE to 1.0)

            /**
             * getValue throws for any rank missing from these maps.
             */
            private fun rankTime(rank: NpcRank) = RANK_TIME.getValue(rank)
            private fun rankCutoff(rank: NpcRank) = RANK_CUTOFF.getValue(rank)

            private const val SCOUT_TIME = 0.6

            private const val SCOUT_CUTOFF = 1.5
        }

        /** Alert observer: spots faster by [WARY_FACTOR]. */
        fun wary() = copy(timeFactor = timeFactor / WARY_FACTOR)

        /** Airborne observer: sees farther. */
        fun airborne() = copy(cutoffFactor = cutoffFactor * 1.5)
    }

    /** Spotting conditions at the target. */
    data class Target(
        val distance: Double,
        val light: Int,
        val offAxis: Double = 0.0,
        val crouching: Boolean = false,
        val sprinting: Boolean = false,
        val grassBlocks: Int = 0,
        val weather: Weather = Weather.CLEAR,
        val size: Size = Size.PERSON,
        /** A hidden target: shorter reach and longer spotting time. */
        val stealthy: Boolean = false,
    )

    /**
     * Seconds [observer] needs to spot [target], or `null` if the target is out of reach.
     */
    fun seconds(observer: Observer, target: Target): Double? {
        /**
         * Clamping first means any light level, even a negative one or one above 15, maps to a
         * band.
         */
        val light = Light.of(target.light.coerceIn(0, MAX_LIGHT))
        val stealth = if (target.stealthy) SCOUT_HIDDEN_REACH else 1.0
        /**
         * The reach test comes before any time is computed. For a neutral observer and a
         * clear-weather person in BRIGHT light, the reach is 128 blocks, or 102.4 if stealthy.
         */
        if (target.distance > light.cutoff * observer.cutoffFactor * target.weather.reachFactor * target.size.reachFactor * stealth) return null
        /**
         * For example, 50 blocks gives 0.2 + 0.3 = 0.5 s, and 100 blocks gives 0.2 + 1.2 = 1.4 s.
         */
        val base = BASE_SECONDS + DISTANCE_SECONDS * (target.distance / REFERENCE_DISTANCE).let { it * it }
        var factor = light.timeFactor * observer.timeFactor *
            target.weather.timeFactor * target.size.timeFactor *
            (1.0 + (CONE_EDGE_FACTOR - 1.0) * target.offAxis.coerceIn(0.0, 1.0))
        if (target.stealthy) factor *= SCOUT_HIDDEN_TIME
        if (target.crouching) factor *= CROUCHING_FACTOR
        /**
         * Crouching and sprinting together multiply to 1.05.
         */
        if (target.sprinting) factor *= SPRINTING_FACTOR
        /**
         * Each grass block compounds, so two blocks give 2.25. A negative count counts as none.
         */
        repeat(target.grassBlocks.coerceAtLeast(0)) { factor *= GRASS_FACTOR }
        return base * factor
    }
}

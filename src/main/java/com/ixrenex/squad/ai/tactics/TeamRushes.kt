package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.UtilityFactor
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict
import kotlin.math.hypot

/**
 * Eligibility, scores and shaping for each [TeamRush].
 *
 * [TeamRush.TOGETHER] carries a fixed [TOGETHER] score; [TeamRush.PAIRS] is weighted from its movers.
 */
object TeamRushes {
    /** Flat score for moving together. */
    private const val TOGETHER = 0.55
    private const val PAIRS_BASE = 0.2

    private const val UNDER_FIRE_WEIGHT = 1.0

    /** Weight of the movers' average leg length. */
    private const val LEG_WEIGHT = 0.5
    /**
     * Average leg at which the distance factor reaches its cap of 1.0. An average of 16 gives 0.5.
     */
    private const val LONG_LEG = 32.0

    /**
     * Same test as rushing in TeamRoles, but members that already have cover are left out.
     */
    private fun movers(mission: TeamMission) = mission.members.filter {
        it.legs && it.duty == CombatDuty.MOVE && !it.assault && !it.ordered && it.coveredBy.isEmpty()
    }

    fun eligible(rush: TeamRush, mission: TeamMission): Condition = when (rush) {
        TeamRush.TOGETHER -> Condition.ALWAYS
        // Pairs need at least two movers and only apply while cover has not stalled.
        TeamRush.PAIRS -> if (movers(mission).size >= 2) Condition.test(TacticalFacts.COVER_STALLED, "cover_stalled") { !it }
        else Condition { Verdict.Rejected("no_pair") }
    }

    fun score(rush: TeamRush, mission: TeamMission): UtilityScore = when (rush) {
        TeamRush.TOGETHER -> UtilityScore(TOGETHER, reason = "together")

        TeamRush.PAIRS -> {
            val movers = movers(mission)
            // With three movers, two needing cover, under_fire is 2/3. maxOf keeps the divisor at
            // least one.
            UtilityScore.weighted(listOf(
                UtilityFactor("base", PAIRS_BASE),
                UtilityFactor("under_fire", movers.count { it.requireCover }.toDouble() / maxOf(1, movers.size), UNDER_FIRE_WEIGHT),
                UtilityFactor("distance", movers.map { hypot(it.anchor.x - it.origin.x, it.anchor.z - it.origin.z) }
                    .average().let { minOf(1.0, it / LONG_LEG) }, LEG_WEIGHT),
            ), "pairs")
        }
    }

    /**
     * The pairs themselves: the movers, sorted by id, are paired up and each is
     * [covered][PositionIntent.coveredBy] by the rest of its pair. One man left over joins the last pair.
     */
    fun shape(rush: TeamRush, mission: TeamMission): TeamMission {
        if (rush == TeamRush.TOGETHER) return mission
        // Sorting by the id's text gives the same pairing on every call.
        val movers = movers(mission).map { it.actor.id }.sortedBy { it.toString() }
        // Five movers a..e chunk into [a,b],[c,d],[e], and the lone e joins the last pair, giving
        // [a,b],[c,d,e]. A single mover stays alone with no cover.
        val pairs = movers.chunked(2).let { chunks ->
            if (chunks.last().size == 1 && chunks.size > 1) chunks.dropLast(2) + listOf(chunks[chunks.size - 2] + chunks.last()) else chunks
        }
        // In a trio each man is covered by the other two. Non-movers keep their existing cover.
        val coveredBy = pairs.flatMap { pair -> pair.map { man -> man to (pair.toSet() - man) } }.toMap()
        return mission.copy(members = mission.members.map { intent ->
            coveredBy[intent.actor.id]?.let { intent.copy(coveredBy = it) } ?: intent
        })
    }
}

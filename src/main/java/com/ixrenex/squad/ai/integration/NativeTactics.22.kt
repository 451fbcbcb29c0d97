package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.BoundTurn
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.FireTeams
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import java.util.UUID

object NativeTactics {
    private val HEIGHT_ROLES: Set<NpcClass> = emptySet()

    /**
     * Combat bookkeeping: strategies, situations, flank and bound-overwatch
     * state per squad, plus leg counts and positioning failures per agent.
     */
    internal class World {
        /** Members currently manoeuvring, per squad. */
        private val manoeuvres = HashMap<UUID, Set<UUID>>()

        /** Current strategy per squad. */
        private val strategies = HashMap<UUID, Pair<CombatStrategy, Long>>()

        /** Situation state per squad. */
        private val situations = HashMap<UUID, CombatSituation>()

        /** Squads that have a flank available. */
        private val flankable = HashSet<UUID>()

        /** The moment each squad last had its flank marked as blocked. */
        private val flankBlockedAt = HashMap<UUID, Long>()

        /** The squad's current bound-overwatch turn. */
        private val boundTurns = HashMap<UUID, BoundState>()

        /** Latest local positioning failure, per agent. */
        private val failures = HashMap<UUID, LocalPositionFailure>()

        /** Completed leg count, per agent. */
        val legs = HashMap<UUID, Int>()

        /**
         * Starts a new bound-overwatch turn when none is running, when the
         * current one has timed out, or when every remaining mover has
         * finished a leg since the turn began.
         */
        private fun updateBoundTurn(
            saved: Squad,
            movers: List<PositionIntent>,
            view: TacticalSnapshot,
            now: Long,
        ) {
            val squad = saved.id
            // Dropping the turn when the strategy changes means a later switch back to bound
            // overwatch starts fresh at turn 0.
            if (strategies[squad]?.first != CombatStrategy.BOUND_OVERWATCH) {
                boundTurns.remove(squad)
                return
            }
            val moverIds = movers.map { it.actor.id }
            val current = boundTurns[squad]
            val why: String
            if (current == null) {
                why = "start"
            } else {
                // The boundary is inclusive: a turn started at 1000 expires at 1300, or at 1100
                // while the squad is retreating.
                val expired = now - current.startedAt >=
                    if (situations[squad]?.retreating == true) 100L
                    else 300L
                // Movers that left since the turn began are ignored. If none remain, all() on an
                // empty list is true, so the turn advances as "legs_done".
                val leg = current.turn.moving.filter { it in moverIds }
                val legsDone = leg.all { (legs[it] ?: 0) > (current.legsAtStart[it] ?: 0) }
                why = when {
                    expired -> "timeout"
                    // The running turn is kept unchanged until it times out or its movers finish
                    // their legs.
                    !legsDone -> return
                    else -> "legs_done"
                }
            }
            // Teams are cut down to current movers, and empty teams are dropped, so the chosen
            // team always has someone to move.
            val teams = teamsOf(saved).mapValues { (_, ids) -> ids.filter { it in moverIds } }
                .filterValues { it.isNotEmpty() }
            val team = FireTeams.nextToBound(
                teams,
                view.members.filter { it.role in HEIGHT_ROLES }.map { it.id }.toHashSet(),
                current?.team,
            ) ?: return
            val moving = teams.getValue(team).toSet()
            val guns = view.members.filter { it.id !in moving }.associate { it.id to point(it.position) }
            // The first turn is numbered 0 because there is no previous turn (-1 + 1).
            val turn = BoundTurn((current?.turn?.number ?: -1) + 1, moving, guns)
            // Each mover's leg count is snapshotted here, so a later leg counts only if it rises
            // above this value.
            boundTurns[squad] = BoundState(turn, now, moving.associateWith { legs[it] ?: 0 }, team)
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] squad={} event=bound_turn number={} reason={} moving={} firing={}",
                squad, turn.number, why, moving.size, moverIds.size - moving.size,
            )
        }

        /**
         * A flank is open when the squad can flank, was not blocked recently
         * and is neither scattered nor regrouping.
         */
        private fun flankOpen(squad: UUID, now: Long): Boolean =
            squad in flankable &&
                flankBlockedAt[squad]?.let { now - it < 600L } != true &&
                situations[squad]?.let { it.scattered || it.regrouping } != true

        /**
         * Marks the squad's flank as blocked when at least half of its flanking
         * members are stuck or keep failing to reach their positions.
         */
        private fun noteBlockedFlank(squad: UUID, flankers: Set<UUID>, arc: ArcStall, now: Long) {
            val members = manoeuvres[squad].orEmpty().filter { it in flankers }
            if (members.isEmpty()) return
            val boxed = members.count { id ->
                arc.stuck(id, now) || failures[id]?.let { now < it.failedAt + 200L && it.attempts >= 3 } == true
            }
            // Doubling avoids integer division. For example, 2 stuck of 4 blocks the flank, but 1
            // of 3 does not.
            if (boxed * 2 >= members.size &&
                flankBlockedAt[squad]?.let { now - it < 600L } != true) {
                flankBlockedAt[squad] = now
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=flank_blocked stuck={} of={}",
                    squad, boxed, members.size)
            }
        }

    }
}

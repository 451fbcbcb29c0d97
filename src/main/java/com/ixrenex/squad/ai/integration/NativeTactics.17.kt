package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.FireTeams
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import net.minecraft.server.level.ServerLevel

class NativeTactics {
    internal class World(
        private val level: ServerLevel,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val fireTeams: HashMap<UUID, FireTeams>,
        private val teamViews: HashMap<UUID, Pair<Long, Map<AgentId, List<UUID>>>>,
        private val manoeuvreTeams: HashMap<UUID, AgentId>,
        private val sectors: HashMap<UUID, ApproachSectors<SectorGroup>>,
        private val sectorTraces: HashMap<UUID, Map<SectorGroup, Double>>,
        private val manoeuvres: HashMap<UUID, Set<UUID>>,
        private val situations: HashMap<UUID, CombatSituation>,
        private val approaches: HashMap<UUID, SquadApproach>,
        private val flankable: HashSet<UUID>,
        private val boundTurns: HashMap<UUID, BoundState>
    ) {
        /**
         * Approach bearing per member, taken from the sector of the member's group around the
         * operation's objective. Empty when there is no objective or a single squad has no
         * manoeuvre group.
         */
        private fun approachBearings(operation: UUID, squads: List<Squad>, contact: Boolean): Map<UUID, Double> {
            val objective = attackObjective(operation, squads)
            val single = squads.singleOrNull()
            // With several squads this runs on every call, so their groups are never carried over.
            if (objective == null || single == null) {
                // Split groups are only kept for a single squad with an objective.
                squads.forEach { manoeuvres.remove(it.id); flankable.remove(it.id) }
            }
            if (objective == null) return emptyMap()
            val manoeuvre = if (single != null) manoeuvreGroup(single) else emptySet()
            // A single squad that cannot split gets no bearings at all.
            if (single != null && manoeuvre.isEmpty()) return emptyMap()
            val members = squads
                .filterNot { hiddenRecon(it) }
                .flatMap { saved ->
                    snapshots.getValue(saved.id).members
                        .map { SectorGroup(saved.id, it.id in manoeuvre) to it }
                }
            if (members.isEmpty()) return emptyMap()
            // Average position of each group's members.
            val centres = members
                .groupBy({ it.first }, { it.second.position })
                .mapValues { (_, at) ->
                    Point3(at.map { it.x }.average(), at.map { it.y }.average(), at.map { it.z }.average())
                }
            val sectors = sectors.getOrPut(operation) { ApproachSectors() }
            // For a single squad only its non-manoeuvre group is passed, and only then is it
            // non-null.
            val group = single?.let { SectorGroup(it.id, false) }
            val bearings = sectors.bearings(objective, centres, contact, group)
            if (bearings.isNotEmpty()) {
                measureManoeuvre(operation, objective, centres, bearings, squads)
            }
            // Logged only when the bearings differ from the last traced ones.
            if (bearings.isNotEmpty() && sectorTraces.put(operation, bearings) != bearings) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=approach_sectors objective={} bearings={}",
                    operation, objective,
                    bearings.entries.associate { (sector, bearing) ->
                        sector.toString() to Math.toDegrees(bearing).toInt()
                    },
                )
            }
            // Members whose group has no bearing are left out.
            return members.mapNotNull { (sector, member) -> bearings[sector]?.let { member.id to it } }.toMap()
        }

        /**
         * Picks the fire team that manoeuvres for this squad, keeping the previous one while it
         * still exists, and returns its members when the squad may split; otherwise empty.
         */
        private fun manoeuvreGroup(squad: Squad): Set<UUID> {
            // The teams are built before this tick's group is stored, so steadiness reflects the
            // previous group.
            val teams = teamsOf(squad)
            // A snapshot must exist for the squad, and every team member must have a role in it,
            // or getValue throws.
            val roles = snapshots.getValue(squad.id).members.associate { it.id to it.role }
            val kept = manoeuvreTeams[squad.id]
            // Fewest ranged minus melee wins, then most ranged, then the name so the choice is
            // stable. Example: two melee and one ranged scores -1 and beats three ranged at 3.
            val team = if (kept != null && kept in teams) kept
            else teams.keys.minWithOrNull(
                compareBy<AgentId> { team ->
                    val e = teams.getValue(team).map { roles.getValue(it) }
                    e.count { it.ranged } - e.count { it.melee }
                }.thenByDescending { team ->
                    teams.getValue(team).count { roles.getValue(it).ranged }
                }.thenBy { it.toString() },
            )
            val moversSize = team?.let { teams[it]?.size } ?: 0
            val rest = teams.values.sumOf { it.size } - moversSize
            // A split needs two teams and at least three men on each side.
            val able = teams.size >= 2 && moversSize >= 3 && rest >= 3
            // Flankability is recorded even when no split follows, for example under a frontal
            // approach or a closed flank.
            if (able) flankable.add(squad.id) else flankable.remove(squad.id)
            val split = able && approaches[squad.id] != SquadApproach.FRONTAL &&
                flankOpen(squad.id, level.gameTime)
            if (split) {
                // The team is non-null here: a split needs at least three movers, and a missing
                // team counts as zero.
                manoeuvreTeams[squad.id] = team!!
            } else {
                manoeuvreTeams.remove(squad.id)
            }
            val group = if (split) teams[team].orEmpty().toSet() else emptySet()
            // An empty set is stored rather than removed, and teamsOf treats it as no group.
            manoeuvres[squad.id] = group
            return group
        }

        /** Fire teams of the squad, computed at most once per game tick. */
        private fun teamsOf(squad: Squad): Map<AgentId, List<UUID>> {
            val now = level.gameTime
            // Calls in the same tick reuse this map, so steadiness is judged once per tick.
            teamViews[squad.id]?.let { if (it.first == now) return it.second }
            val view = snapshots.getValue(squad.id)
            val men = view.members.map { FireTeams.Man(it.id, it.role, point(it.position)) }
            val situation = situations[squad.id]
            // Steady: no manoeuvre group, no bound in progress, neither regrouping nor retreating.
            val steady = manoeuvres[squad.id].isNullOrEmpty() && squad.id !in boundTurns &&
                situation?.regrouping != true && situation?.retreating != true
            val teams = fireTeams
                .getOrPut(squad.id) { FireTeams() }
                .assign(squad.id, men, squad.members.toSet(), steady)
            teamViews[squad.id] = now to teams
            return teams
        }
    }
}

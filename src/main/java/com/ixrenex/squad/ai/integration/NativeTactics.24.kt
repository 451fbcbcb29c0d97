package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.HeldDuty
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.OperationStanding
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.TeamMission
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.server.level.ServerLevel
import java.util.UUID

class NativeTactics {

    /**
     * Reads the shared maps it is given; only traceIds changes one of them, weighing.
     */
    private class World(
        private val level: ServerLevel,
        private val agents: LinkedHashMap<AgentId, PlanningAgent>,
        private val actions: HashMap<UUID, NativePositionAction>,
        private val operations: OperationRegistry,
        private val standings: HashMap<UUID, OperationStanding>,
        private val missions: HashMap<UUID, SquadMission>,
        private val dutyRules: HashMap<UUID, HeldDuty>,
        private val failures: HashMap<UUID, LocalPositionFailure>,
        private val weighing: HashMap<AgentId, LinkedHashMap<String, List<String>>>,
    ) {
        /** Ids whose decision traces are kept: every squad, its members and its operation.
         *  Also drops weighing entries of agents that no longer exist. */
        fun traceIds(): Set<UUID> {
            // Pruning runs before ids are gathered, so weighing is cut down to live agents even
            // though the result never uses it.
            weighing.keys.retainAll(agents.keys)
            val manager = SquadManager.get(level)
            val ids = HashSet<UUID>()
            for (squad in manager.all()) {
                val operation = operations.operationOf(squad.id)
                ids += squad.members
                ids += squad.id
                // Squads in the same operation add the same operation id, and the set keeps it
                // once.
                ids += listOfNotNull(operation?.id)
            }
            return ids
        }

        /** One trace section per squad that has loaded NPC members. */
        fun traceSections(): List<DecisionTrace.Section> {
            val manager = SquadManager.get(level)
            val sections = mutableListOf<DecisionTrace.Section>()
            for (squad in manager.all()) {
                // Members whose entity is not loaded, or is not an NpcEntity, are dropped, so a
                // squad with no loaded NPCs gets no section.
                val men = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                if (men.isEmpty()) continue

                val operation = operations.operationOf(squad.id)
                val command = squad.command
                val header = listOf(
                    "order=${squad.order} command=${command?.order}/${command?.id?.let { DecisionTrace.short(it) }} " +
                        "goal=${command?.goal} outcome=${squad.commandOutcome}${squad.commandReason?.let { " reason=$it" } ?: ""} " +
                        "objective=${squad.objective?.toShortString()}",
                    "operation=${operation?.id?.let { DecisionTrace.short(it) }} " +
                        "squads=${operation?.members?.size ?: 1} phase=${operation?.let { attackPhase(it.id) }} " +
                        "standing=${operation?.let { standings[it.id] }}",
                    "strategy=${strategyOf(squad.id)} approach=${approachOf(squad.id)}",
                )
                val teams = missions[squad.id]?.teams.orEmpty()
                val chains = men.map { npc -> chainOf(npc, teams) }
                // Decisions from the squad, its operation and its members are merged, ordered by
                // time, and only the newest 50 are kept. A squad sharing an operation repeats that
                // operation's decisions in its own section.
                val decisions = (
                    DecisionTrace.decisionsOf(squad.id) +
                        operation?.let { DecisionTrace.decisionsOf(it.id) }.orEmpty() +
                        men.flatMap { DecisionTrace.decisionsOf(it.uuid) }
                    )
                    .sortedBy { it.at }
                    .takeLast(50)
                sections += DecisionTrace.Section("${squad.name} ${squad.id}", header, chains, decisions)
            }
            return sections
        }

        /** One line per NPC: team, duty, anchor and post, planner reports, recent failure, target and flags. */
        private fun chainOf(npc: NpcEntity, teams: List<TeamMission>): String {
            val action = actions[npc.uuid]
            val intent = action?.intent
            // The NPC is matched to the first team that lists it; an NPC in no team shows
            // team=null.
            val team = teams.firstOrNull { team -> team.members.any { it.actor.id == npc.uuid } }
            val reports = agents[AgentId(AgentLevel.NPC, npc.uuid)]?.runtime?.reports.orEmpty()
                .entries.joinToString(",") { (family, intensity) ->
                    "$family=${"%.2f".format(intensity)}"
                }
            // a position failure is only shown for 200 ticks after it happened
            val failure = failures[npc.uuid]?.takeIf { level.gameTime < it.failedAt + 200L }
            return "${DecisionTrace.short(npc.uuid)} ${npc.npcClass} " +
                "team=${team?.agent?.id?.let { DecisionTrace.short(it) }} duty=${intent?.duty} " +
                "<- ${dutyRules[npc.uuid]?.rule} " +
                "anchor=${intent?.anchor?.let { "%.0f,%.0f,%.0f".format(it.x, it.y, it.z) }} " +
                "post=${action?.assignment?.position?.let { "%.0f,%.0f,%.0f".format(it.x, it.y, it.z) }} " +
                "reached=${action?.reached()} action=[$reports]" +
                (failure?.let { " failed=${it.attempts}x ${it.rejections}" } ?: "") +
                " target=${npc.target?.let { "${DecisionTrace.short(it.uuid)}@${npc.distanceTo(it).toInt()}" }} " +
                "holds=${npc.activitiesHeld()} ${listOfNotNull(
                    "suppressed".takeIf { npc.isSuppressed },
                    "alert".takeIf { npc.isAlert },
                    "in_vehicle".takeIf { npc.vehicle != null },
                )}"
        }

    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.AirSupport
import com.ixrenex.squad.ai.tactics.Aircraft
import com.ixrenex.squad.ai.tactics.DroneStrike
import com.ixrenex.squad.ai.tactics.EngageTask
import com.ixrenex.squad.ai.tactics.FireSupport
import com.ixrenex.squad.ai.tactics.StrikeCall
import com.ixrenex.squad.ai.tactics.SupportCrew
import com.ixrenex.squad.ai.tactics.TacticalDomain
import com.ixrenex.squad.ai.tactics.Tank
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import java.util.UUID

object NativeTactics {

    /** The world as the tactics see it. */
    internal class World(
        private val level: ServerLevel,
        private val agents: LinkedHashMap<AgentId, PlanningAgent>,
        /** NPCs currently commanded alone with an engage task. */
        private val engagers: HashMap<UUID, Engager>,
        /** NPCs currently commanded alone as root agents. */
        private val loneRooted: HashSet<UUID>,
        private val supplies: SupplyCare,
        private val fireSupport: FireSupportWorld,
        private val air: AirWorld,
        /** Squadless drone operators commanded alone. */
        private val loneOperators: HashSet<UUID>,
        /** The member agents of each team agent. */
        private val children: HashMap<AgentId, Set<AgentId>>,
    ) {
        private fun commandEngagers(now: Long, desired: MutableSet<AgentId>) {
            // Engagers for which pruneStale returns false are dropped before any are commanded.
            engagers.entries.removeIf {
                !it.value.pruneStale(now) { live ->
                    !live.isAvailableCombatant
                }
            }
            for ((uuid, engager) in engagers) {
                val man = AgentId(AgentLevel.NPC, uuid)
                desired.add(man)
                // Checked before ensure so the "engager" trace is logged only when this call
                // creates the agent.
                val minted = man !in agents
                ensure(man).command(
                    engager.command,
                    TacticalDomain.FIGHT_TASK.call(EngageTask(man)),
                    facts(man, now),
                )
                if (minted) DecisionTrace.man(uuid, now, "agent", "engager")
            }
        }

        /** Command every support crew as a team agent. */
        private fun commandCrews(now: Long, desired: MutableSet<AgentId>) {
            for (crew in fireSupport.roster.crews(team = null)) {
                // Read before ensureCrew, which puts the agent into agents, so the trace below
                // fires only on the call that creates it.
                val minted = crew.agent !in agents
                ensureCrew(crew, desired)
                val squad = agents.getValue(crew.agent)
                // nameUUIDFromBytes is deterministic, so a crew gets the same command id on every
                // call for as long as its agent id stays the same.
                val command = UUID.nameUUIDFromBytes("crew:${crew.agent.id}".toByteArray())
                val task = FireSupport.TEAM_TASK.call(crew)
                squad.command(command, task, facts(crew.agent, now))
                if (minted) {
                    DecisionTrace.man(
                        id = crew.members.first().id,
                        gameTime = now,
                        tag = "agent",
                        key = "squadless_crew",
                    )
                }
            }
        }

        private fun ensureCrew(crew: SupportCrew, desired: MutableSet<AgentId>) {
            // Overwrites the previous membership, so a member who left is dropped from the team.
            children[crew.agent] = crew.members.toSet()
            desired.add(crew.agent)
            ensure(crew.agent)
            for (gunner in crew.members) {
                desired.add(gunner)
                ensure(gunner)
            }
        }

        private fun ensureAircraft(aircraft: Aircraft, desired: MutableSet<AgentId>) {
            // The pilot, when present, comes first, followed by the gunners.
            val crew = listOfNotNull(aircraft.pilot) + aircraft.gunners
            children[aircraft.agent] = crew.toSet()
            desired.add(aircraft.agent)
            ensure(aircraft.agent)
            for (airman in crew) {
                desired.add(airman)
                ensure(airman)
            }
        }

        /** Command squadless drone operators alone with a drone strike task. */
        private fun commandLoneOperators(now: Long, desired: MutableSet<AgentId>) {
            val lone = NpcRegistry.all(level)
                .filter { DroneWorld.operates(it) }
                .filter { it.currentSquad() == null }
                .filter { AgentId(AgentLevel.NPC, it.uuid) !in desired }
            // Forgets operators that are no longer lone before the current ones are added back.
            loneOperators.retainAll(lone.mapTo(HashSet()) { it.uuid })
            for (hireling in lone) {
                val man = AgentId(AgentLevel.NPC, hireling.uuid)
                loneOperators.add(hireling.uuid)
                desired.add(man)
                val minted = man !in agents
                ensure(man).command(
                    UUID.nameUUIDFromBytes("drone:${hireling.uuid}".toByteArray()),
                    DroneStrike.ALONE.call(StrikeCall(man)),
                    facts(man, now),
                )
                if (minted) DecisionTrace.man(hireling.uuid, now, "agent", "squadless_operator")
            }
        }

        /** Command alone the NPCs answering fire alone and squadless medics or supply carriers. */
        private fun commandLoneRoots(now: Long, desired: MutableSet<AgentId>) {
            val lone = NpcRegistry.all(level)
                .filter { it.isAlive && it.vehicle == null }
                .filter { AgentId(AgentLevel.NPC, it.uuid) !in desired }
                .filter { answersFireAlone(it) ||
                    (it.currentSquad() == null && (
                        it.npcClass == NpcClass.MEDIC || supplies.needsLoneRoot(it)))}
            // Rebuilt from scratch on every call, so it holds only this call's lone roots.
            loneRooted.clear()
            for (root in lone) {
                loneRooted.add(root.uuid)
                val man = AgentId(AgentLevel.NPC, root.uuid)
                desired.add(man)
                val minted = man !in agents
                ensure(man).command(
                    UUID.nameUUIDFromBytes("care:${root.uuid}".toByteArray()),
                    TacticalDomain.CARE_TASK.call(EngageTask(man)),
                    facts(man, now),
                )
                if (minted) DecisionTrace.man(root.uuid, now, "agent", loneReason(root))
            }
        }

        /**
         * The order matches the filter in commandLoneRoots. An NPC under fire alone reports that
         * even if it is also a medic. The else case is reached only by squadless supply carriers.
         */
        private fun loneReason(root: NpcEntity): String = when {
            answersFireAlone(root) -> "under_fire_alone"
            root.npcClass == NpcClass.MEDIC -> "squadless_medic"
            else -> "squadless_supply"
        }

        /** Register a tank's team agent and its driver. */
        private fun ensureTank(tank: Tank, desired: MutableSet<AgentId>) {
            // A tank's team holds only its driver.
            children[tank.agent] = setOf(tank.driver)
            desired.add(tank.agent)
            ensure(tank.agent)
            desired.add(tank.driver)
            ensure(tank.driver)
        }

        /**
         * Only TEAM-level keys count. If a man belongs to several teams, HashMap iteration order
         * decides which one is returned.
         */
        fun teamOf(man: AgentId): AgentId? =
            children.entries.firstOrNull { (team, crew) ->
                team.level == AgentLevel.TEAM && man in crew
            }?.key

        private fun teamTarget(man: AgentId, npc: NpcEntity): LivingEntity? {
            // Returns null when the man has no team or the team has no recorded members.
            val team = teamOf(man) ?: return null
            val crew = children[team] ?: return null
            return DroneWorld.teamTarget(
                npc,
                crew.mapNotNull { level.getEntity(it.id) as? NpcEntity },
            )
        }

        private fun commandAircraft(now: Long, desired: MutableSet<AgentId>) {
            for (aircraft in air.roster.aircraft(team = null)) {
                val minted = aircraft.agent !in agents
                ensureAircraft(aircraft, desired)
                val commander = agents.getValue(aircraft.agent)
                val command = UUID.nameUUIDFromBytes("air:${aircraft.agent.id}".toByteArray())
                val task = AirSupport.TEAM_TASK.call(aircraft)
                commander.command(command, task, facts(aircraft.agent, now))
                if (minted) {
                    // Assumes an aircraft without a pilot has at least one gunner, since first()
                    // throws on an empty list.
                    val launcher = aircraft.pilot ?: aircraft.gunners.first()
                    DecisionTrace.man(launcher.id, now, "agent", "squadless_aircraft")
                }
            }
        }

        // The id of the squad's issued command, or a token derived from its id and order stamp.
        private fun Squad.commandToken(): UUID =
            command?.id
                ?: UUID.nameUUIDFromBytes("${this.id}:${orderStamp}".toByteArray())
    }
}

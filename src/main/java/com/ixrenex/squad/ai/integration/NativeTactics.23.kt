package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionReport
import com.ixrenex.squad.ai.planning.ExecutionStatus
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.planning.PlanningStatus
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

object NativeTactics {
    internal class World(
        val level: ServerLevel,
        private val agents: LinkedHashMap<AgentId, PlanningAgent>,
        private val actions: HashMap<UUID, NativePositionAction>,
        private val cover: HashMap<UUID, CoverState>,
        private val air: AirWorld,
        private val tanks: TankWorld,
        private val drones: DroneWorld,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val goals: HashMap<AgentId, PositionIntent>,
        private val sectors: HashMap<UUID, ApproachSectors<SectorGroup>>,
        private val arcStalls: HashMap<UUID, ArcStall>,
        private val completions: HashMap<UUID, AreaControlTask>,
        private val situations: HashMap<UUID, CombatSituation>,
        private val supportWaits: HashMap<UUID, Pair<Int, Long>>,
        private val coverStalls: HashMap<UUID, Long>,
        private val rallies: HashMap<UUID, Point3>,
        internal val legs: HashMap<UUID, Int>,
    ) {
        /**
         * Starts below any game time, so the first call to tick always runs the parent agents.
         */
        private var parentTick = -1L

        private fun refuseBlockedSectors(
            operation: UUID,
            squads: List<Squad>,
            flanking: Set<UUID>,
            objective: Point3,
            now: Long,
        ) {
            val assigned = sectors[operation] ?: return
            val stall = arcStalls[operation] ?: return
            for (saved in squads) {
                // Every squad passed in must have a snapshot; getValue throws otherwise.
                val men = snapshots.getValue(saved.id).members.filter { it.id in flanking }
                if (men.isEmpty()) continue
                // The sector is refused once at least half of the squad's flankers are stuck.
                val stuck = men.count { stall.stuck(it.id, now) }
                // For example, 2 stuck of 4 refuses the sector, but 1 of 3 does not.
                if (stuck * 2 < men.size) continue
                val target = assigned.refuse(
                    SectorGroup(saved.id, flat = false),
                    objective,
                    Point3(
                        men.map { it.position.x }.average(),
                        men.map { it.position.y }.average(),
                        men.map { it.position.z }.average(),
                    ),
                ) ?: continue
                // Cleared only when a new bearing was found, so the same stalls cannot refuse the
                // sector again straight away.
                for (member in men) stall.forget(member.id)
                val degrees = Math.toDegrees(target).toInt()
                DebugFlags.log(
                    LogGroup.ORDER, "[htn] operation={} squad={} event=flank_blocked stuck={} of={} bearing={}",
                    operation, saved.id, stuck, men.size, degrees,
                )
                DecisionTrace.group(
                    operation, now, "operation", "flank_blocked",
                    "${saved.name}: $stuck of ${men.size} on the arc got no further round, now at $degrees°",
                )
            }
        }

        /**
         * The spot a regrouping squad falls back to: twelve blocks from its
         * centre, directly away from the focus, or the centre itself when the
         * focus is unknown or too close. Chosen once per regroup and dropped
         * when the strategy changes.
         */
        private fun updateRally(
            squad: UUID,
            strategy: CombatStrategy?,
            center: Vec3,
            focus: Vec3?,
        ) {
            if (strategy != CombatStrategy.REGROUP) {
                rallies.remove(squad)
                return
            }
            if (squad in rallies) return
            // Only the horizontal offset counts. With the centre at (0, 64, 0) and the focus at
            // (3, 70, 4), away is (-3, 0, -4), length 5, giving a rally at (-7.2, 64, -9.6). Under
            // one block apart falls back to the centre.
            val away = focus?.let { Vec3(center.x - it.x, 0.0, center.z - it.z) }?.takeIf { it.length() >= 1.0 }
            val rally = away?.let { center.add(it.normalize().scale(12.0)) } ?: center
            rallies[squad] = point(rally)
            DebugFlags.log(
                LogGroup.ORDER, "[htn] squad={} event=regroup rally={}",
                squad, BlockPos.containing(rally).toShortString(),
            )
        }

        /**
         * Whether the troops covering [actor] are firing. True when no cover is
         * assigned or the squad is retreating; once [actor] has waited 100 ticks
         * on one leg without covering fire, the squad's cover is marked stalled.
         */
        private fun supportFiring(actor: AgentId, now: Long): Boolean {
            val coveredBy = goals[actor]?.coveredBy?.takeIf { it.isNotEmpty() } ?: return true
            val squad = (level.getEntity(actor.id) as? NpcEntity)?.squadId
            // Without a squad, no retreat is checked and no stall can be recorded, so the actor
            // just keeps waiting.
            if (squad != null && situations[squad]?.retreating == true) return true
            // A stall already judged stands for a while; re-asking would only
            // restart the clock.
            if (squad != null && coverStalled(squad, now)) return false
            val firing = coveredBy.mapNotNull { level.getEntity(it) as? NpcEntity }
                .any { it.isAlive && it.firedRecently(40) }
            if (firing) return true

            // An actor with no recorded leg counts as leg 0.
            val leg = legs[actor.id] ?: 0
            val since = supportWaits.getOrPut(actor.id) { leg to now }.takeIf { it.first == leg }?.second ?: now.also {
                // New leg, new wait: a wait from an earlier leg does not count.
                supportWaits[actor.id] = leg to now
            }
            // The wait entry is kept after a stall, so once the 600-tick window lapses on the same
            // leg, the next tick without fire stalls the squad again at once.
            if (squad != null && now - since >= 100L && !coverStalled(squad, now)) {
                coverStalls[squad] = now
                DebugFlags.log(
                    LogGroup.ORDER, "[htn] squad={} event=cover_stalled actor={} waited={}",
                    squad, actor.id, now - since,
                )
            }
            return false
        }

        /**
         * A stall set at tick 1000 holds through 1599 and lapses at 1600.
         */
        private fun coverStalled(squad: UUID, now: Long): Boolean =
            coverStalls[squad]?.let { now - it < 600L } ?: false

        fun keepAloft(npc: NpcEntity) {
            air.keepAloft(npc, level.gameTime)
        }

        fun holdsPace(npc: NpcEntity, vehicle: Vec3, destination: Vec3) =
            tanks.holdsPace(npc, vehicle, destination)

        fun keepFlying(npc: NpcEntity) {
            drones.keepFlying(npc)
        }

        /**
         * Value equality lets a freshly built SectorGroup find the entry stored under the same
         * squad and flat flag.
         */
        internal class SectorGroup(val squad: UUID, val flat: Boolean) {
            override fun equals(other: Any?): Boolean =
                other is SectorGroup && squad == other.squad && flat == other.flat

            override fun hashCode(): Int = 31 * squad.hashCode() + flat.hashCode()
        }

        /**
         * Searches in agent insertion order and returns the first match. The squad id is reused to
         * look up the platoon agent.
         */
        private fun currentAreaTask(operation: UUID): AreaControlTask? =
            agents.values.firstNotNullOfOrNull { agent ->
                val squad = agent.agent.id.takeIf { agent.agent.level == AgentLevel.SQUAD }
                    ?: return@firstNotNullOfOrNull null
                val goal = (agents[AgentId(AgentLevel.PLATOON, squad)]?.runtime?.currentNode
                    as? GoalNode)?.goal as? WithSquad
                    ?: return@firstNotNullOfOrNull null
                val area = goal.inner as? AreaControl ?: return@firstNotNullOfOrNull null
                area.takeIf {
                    val intent = it.goal() as? ReachPosition
                    it.owner == operation && intent != null && intent.purpose == "secure"
                }?.currentTask()
            }

        /**
         * Completions are applied only after every parent has ticked this tick. One whose area has
         * no current task by then is dropped. Clearing prevents crediting twice.
         */
        private fun finishAreas() {
            for ((operation, task) in completions) currentAreaTask(operation)?.completed(task)
            completions.clear()
        }

        private fun report(agent: PlanningAgent, now: Long) {
            // The action shown is left out once it is reached or abandoned.
            val action = actions[agent.agent.id]?.takeUnless { it.abandoned || it.reached() }
            DecisionTrace.group(
                agent.agent.id, now, agent.agent.level.name,
                "report", "${agent.runtime.currentNode?.identity?.id} -> ${agent.runtime.lastExecution?.result} ${agent.runtime.lastExecution?.status}",
            )
            StateInspector.snapshot(
                now, agent.agent.level.name, agent.agent.id,
                agent.runtime.lastFacts, agent.runtime.reports, action?.let { Point3.of(it.target()) }, action?.reason(),
            )
        }

        /**
         * Runs the parent agents once per game tick, in order of level, then
         * the NPC's own agent.
         */
        fun tick(npc: NpcEntity) {
            refresh(npc)
            val now = level.gameTime
            // tick runs once per NPC, but parent agents must advance only once per game tick; the
            // first NPC ticked in a game tick drives them.
            if (parentTick != now) {
                parentTick = now
                agents.values
                    .filter { it.agent.level != AgentLevel.NPC }
                    .sortedBy { it.agent.level }
                    .forEach {
                        it.tick(facts(it.agent, now), 8)
                        report(it, now)
                        // A secured area is credited to the operation's current
                        // area task once the "secure" step has completed.
                        if (it.agent.level == AgentLevel.OPERATION) {
                            val report = it.runtime.reports["secure"] as? ExecutionReport
                            if (report?.status == ExecutionStatus.COMPLETED) {
                                currentAreaTask(it.agent.id)?.let { task -> completions[it.agent.id] = task }
                            }
                        }
                    }
                finishAreas()
                // The trace is keyed by the server tick count, not by the level's game time.
                if (DecisionTrace.on) {
                    DecisionTrace.tick(
                        level.server.tickCount.toLong(),
                        VersionCompat.serverDirectory(level.server).resolve("logs").resolve("ixrenex-decisions.txt"),
                    ) { traceSections() }
                }
            }

            val id = AgentId(AgentLevel.NPC, npc.uuid)
            // An NPC without its own agent still drove the parents above.
            val agent = agents[id] ?: return
            val observation = facts(id, now)
            // A finished plan whose position action is still unreached is
            // repaired, unless the agent is planning.
            if (agent.runtime.completed && agent.status != PlanningStatus.PLANNING) {
                val action = actions[npc.uuid]
                if (action != null && !action.reached()) {
                    agent.repair(observation)
                }
            }
            agent.tick(observation, 4)
            actions[npc.uuid]?.maintainLook()
            report(agent, now)
        }

    }
}

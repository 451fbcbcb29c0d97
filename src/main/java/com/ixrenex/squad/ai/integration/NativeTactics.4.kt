package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.AssignmentTicket
import com.ixrenex.squad.ai.coordination.AssignmentView
import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.coordination.SquadParticipant
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionStatus
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.ClosingPost
import com.ixrenex.squad.ai.tactics.Engage
import com.ixrenex.squad.ai.tactics.FireTeams
import com.ixrenex.squad.ai.tactics.ManoeuvreAssessment
import com.ixrenex.squad.ai.tactics.OperationManoeuvre
import com.ixrenex.squad.ai.tactics.OperationStanding
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.ai.tactics.SquadAlarms
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.Pair
import kotlin.text.Charsets
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

class NativeTactics {

    /**
     * The native layer's per-level state: the planner's agents and the
     * records its tactics keep from tick to tick.
     */
    internal class World(val level: ServerLevel) {
        val pendingDeaths = HashMap<UUID, PendingDeath>()
        /**
         * Insertion order is kept, so iteration visits agents in the order they were added.
         */
        val agents = LinkedHashMap<AgentId, PlanningAgent>()
        val actions = HashMap<UUID, NativePositionAction>()
        private val armour = HashMap<UUID, ArmourState>()
        private val cover = HashMap<UUID, CoverState>()
        private val roofs = RoofSearch()
        private val crowding = HashMap<UUID, Pair<Long, Boolean>>()
        private val engageStates = HashMap<UUID, EngageState>()
        private val engagers = HashMap<UUID, Engager>()
        private val loneRooted = HashSet<UUID>()
        private val engageBands = HashMap<UUID, EngageBands>()
        private val grenades = GrenadeChoice(level)
        private val medics = MedicCare(level)
        private val selfCare = SelfTreatCare(level)
        val supplies = SupplyCare(level)
        val recon = ReconWatch()

        /** The rule currently suspending each man's plan. */
        private val suspendedBy = HashMap<UUID, MandatoryRule>()
        private val heldPosts = HashMap<UUID, HeldPost>()
        private val fireSupport = FireSupportWorld(level)
        private val air = AirWorld(level)
        private val tanks = TankWorld(level)
        private val drones = DroneWorld(level)
        private val loneOperators = HashSet<UUID>()
        val operations = OperationRegistry(
            { first: String, second: String -> second.startsWith(first + '.') },
            { participant: SquadParticipant, order: TacticalOrder -> participant.accepts(order) },
        )
        private val snapshots = HashMap<UUID, TacticalSnapshot>()
        private val sharedViews = HashMap<UUID, TacticalSnapshot>()
        private val fireTeams = HashMap<UUID, FireTeams>()
        private val teamViews = HashMap<UUID, Pair<Long, Map<AgentId, List<UUID>>>>()
        private val manoeuvreTeams = HashMap<UUID, AgentId>()
        private val children = HashMap<AgentId, Set<AgentId>>()
        private val goals = HashMap<AgentId, PositionIntent>()
        private val assignments = HashMap<AgentId, AssignmentView>()
        internal val areaClocks = HashMap<UUID, AreaControlClock>()
        private val areaObservedAt = HashMap<UUID, Long>()
        private val areaTraces = HashMap<UUID, String>()
        private val areaOccupied = HashMap<UUID, Boolean>()
        private val attacks = HashMap<UUID, AttackProgress>()
        val shooters = HashMap<UUID, Set<UUID>>()
        private val sectors = HashMap<UUID, ApproachSectors<SectorGroup>>()
        private val arcStalls = HashMap<UUID, ArcStall>()
        private val manoeuvreInputs = HashMap<UUID, ManoeuvreAssessment>()
        private val manoeuvreGroups = HashMap<UUID, SectorGroup>()
        private val operationManoeuvres = HashMap<UUID, OperationManoeuvre>()
        private val sectorTraces = HashMap<UUID, Map<SectorGroup, Double>>()
        private val flankTraces = HashMap<UUID, Int>()
        private val slotSights = HashMap<UUID, SlotSight>()
        private val sectorsHeld = HashMap<UUID, Boolean>()
        private val frontRises = HashMap<UUID, Pair<Long, Point3>>()
        private val refusedRises = HashMap<UUID, List<Vec3>>()
        private val arcing = HashSet<UUID>()
        private val offArc = HashSet<UUID>()
        private val manoeuvres = HashMap<UUID, Set<UUID>>()
        private val boundTraces = HashMap<UUID, Map<UUID, ClosingPost>>()
        private val standings = HashMap<UUID, OperationStanding>()
        private val unverified = HashMap<UUID, Map<UUID, Vec3>>()
        private val unverifiedSeen = HashMap<UUID, Map<UUID, Long>>()
        private val completions = HashMap<UUID, AreaControlTask>()
        private val alarms = HashMap<UUID, SquadAlarms>()
        private val reinforcementFire = HashMap<UUID, Long>()
        private val reinforcementEngaged = HashMap<UUID, Boolean>()
        private val reinforcementPoints = HashMap<UUID, Pair<UUID, Point3>>()
        private val sequences = HashMap<AssignmentTicket, Long>()
        private val retiredAssignments = ArrayList<AssignmentTicket>()

        /**
         * The state is created on first use and kept per man afterwards.
         */
        private fun engageOf(npc: NpcEntity): EngageState =
            engageStates.getOrPut(npc.uuid) { EngageState(npc) }

        /**
         * Records which mandatory rule, if any, holds a man's plan, tracing
         * only the changes.
         */
        private fun traceRule(man: UUID, rule: MandatoryRule?, now: Long) {
            if (rule == null) {
                // Release is traced only if a rule was held, so repeated null calls stay silent.
                suspendedBy.remove(man)?.let {
                    DecisionTrace.man(man, now, "rule", "${it.id} lets the plan go on")
                }
            } else if (suspendedBy.put(man, rule) !== rule) {
                DecisionTrace.man(man, now, "rule", "${rule.id} suspends the plan")
                DebugFlags.log(LogGroup.ORDER, "[htn] actor={} event=rule_suspends rule={}", man, rule.id)
            }
        }

        fun engages(npc: NpcEntity): Boolean {
            val agent = agents[AgentId(AgentLevel.NPC, npc.uuid)]
            // A missing agent, runtime or reports map yields false; any one running engage report
            // is enough for true.
            return agent?.runtime?.reports?.values?.any {
                Engage.isUnit(it.ticket.identity) && it.status == ExecutionStatus.RUNNING
            } == true
        }

        /**
         * Marks the man as engaging for the next 40 ticks. The engage command
         * id is kept while the squad's order stamp is unchanged, and derived
         * anew from the man and the stamp otherwise.
         */
        fun engaging(npc: NpcEntity) {
            // A man with a planning agent, no engager record and not lone-rooted is left to his
            // plan; the rest are marked even if already engaging, which extends the window.
            if (agents.containsKey(AgentId(AgentLevel.NPC, npc.uuid)) && !engagers.containsKey(npc.uuid)
                && !loneRooted.contains(npc.uuid)
            ) {
                return
            }
            // Read before the record is overwritten so its command can be carried over.
            val known = engagers[npc.uuid]
            // A man with no squad uses stamp 0.
            val stamp = npc.currentSquad()?.orderStamp ?: 0
            engagers[npc.uuid] = Engager(
                level.gameTime + 40L,
                known?.takeIf { it.stamp == stamp }?.command
                    ?: UUID.nameUUIDFromBytes("engage:${npc.uuid}:$stamp".toByteArray(Charsets.UTF_8)),
                stamp,
            )
            refresh(npc)
        }

        /**
         * Members with no sight record are not counted; only those whose record has no sighted
         * value are.
         */
        fun slotsWithoutSight(members: Collection<UUID>): Int =
            members.count { id -> slotSights[id]?.let { it.sighted == null } == true }

        /** Whether an attacking recon squad should stay hidden at its post. */
        private fun hiddenRecon(saved: Squad): Boolean {
            if (saved.order == SquadOrder.ATTACK && SquadManager.get(level).isReconSquad(saved)) {
                // Without a committed operation the assault counts as not begun.
                val assault = operations.committedTo(saved.id)?.id?.let { assaultBegun.contains(it) } ?: false
                return ReconRules.keepsPost(company(saved), squadHoldsFire(saved), recon.discovered(saved), assault)
            }
            return false
        }

        fun reconStageOf(squad: UUID): ReconStage? = reconProgress[squad]?.stage

        fun stalks(squad: UUID): Boolean = stalking.contains(squad)
    }
}

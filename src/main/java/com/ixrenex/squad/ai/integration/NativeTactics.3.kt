package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.AssignmentLedger
import com.ixrenex.squad.ai.coordination.AssignmentTicket
import com.ixrenex.squad.ai.coordination.AssignmentView
import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.planning.ResourceLeases
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.ClosingPost
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.FireSlotSight
import com.ixrenex.squad.ai.tactics.FireTeams
import com.ixrenex.squad.ai.tactics.HeldDuty
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.ManoeuvreAssessment
import com.ixrenex.squad.ai.tactics.OperationManoeuvre
import com.ixrenex.squad.ai.tactics.OperationStanding
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.SeatPlan
import com.ixrenex.squad.ai.tactics.SquadAlarms
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.StationPlan
import com.ixrenex.squad.combat.RetreatSmoke
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.ai.MandatoryRule
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID

class NativeTactics {

    /**
     * Equality and hashing cover all three fields, so two engagers match only when until, command
     * and stamp are all equal.
     */
    private data class Engager(val until: Long, val command: UUID, val stamp: Int)

    /**
     * The declared order fixes each constant's ordinal and the result of compareTo. Reordering the
     * constants would change any comparison or stored ordinal that depends on them.
     */
    enum class IntelWait {
        NONE,
        WAITING,
        WITH_RECON,
    }

    /**
     * The check is a function value, so each call reads the state at that moment rather than at
     * construction. This is not a data class, so two instances are equal only when they are the
     * same object.
     */
    private class PendingDeath(val entity: LivingEntity, val cancelled: () -> Boolean)

    /**
     * As a data class key, equality and hashing use both the squad and the manoeuvre flag. The
     * same squad therefore counts as two separate groups in the sector maps, one with the flag set
     * and one without. Changing either field gives a different key.
     */
    private data class SectorGroup(val squad: UUID, val manoeuvre: Boolean)

    /**
     * The distance is measured on x and z only, so a change in height never counts against reuse.
     * For example, a slot at (3, 64, 4) and an anchor at (0, 70, 0) are 5 apart. Whether a null
     * sighting can still be reused, and for how long, is left to FireSlotSight.stillAnswers, which
     * gets the distance, whether anything was sighted, and the age of the search.
     */
    private class SlotSight(val slot: Point3, val sighted: FireSlotSight.Sighted?, val searchedAt: Long) {
        /** Whether this earlier search still serves a fire slot at [anchor] at time [now]. */
        fun answers(anchor: Point3, now: Long): Boolean =
            FireSlotSight.stillAnswers(
                Math.hypot(slot.x - anchor.x, slot.z - anchor.z),
                sighted != null,
                now - searchedAt,
            )
    }

    /**
     * A ride can be built from a stamp and seats alone, because refused defaults to an empty map.
     * As a data class, rides with equal fields compare equal. copy lets one field change while the
     * others are carried over.
     */
    private data class SquadRide(
        val stamp: Int,
        val seats: SeatPlan,
        val refused: Map<UUID, Set<UUID>> = emptyMap(),
    )

    /** Tactical state kept for one server level. */
    private class World(
        private val level: ServerLevel,
        private val pendingDeaths: HashMap<UUID, PendingDeath>,
        private val agents: LinkedHashMap<AgentId, PlanningAgent>,
        private val actions: HashMap<UUID, NativePositionAction>,
        private val armour: HashMap<UUID, ArmourState>,
        private val cover: HashMap<UUID, CoverState>,
        private val roofs: RoofSearch,
        private val crowding: HashMap<UUID, Pair<Long, Boolean>>,
        private val engageStates: HashMap<UUID, EngageState>,
        private val engagers: HashMap<UUID, Engager>,
        private val loneRooted: HashSet<UUID>,
        private val engageBands: HashMap<UUID, EngageBands>,
        private val grenades: GrenadeChoice, private val medics: MedicCare,
        private val selfCare: SelfTreatCare, private val supplies: SupplyCare,
        private val recon: ReconWatch,
        private val suspendedBy: HashMap<UUID, MandatoryRule>,
        private val heldPosts: HashMap<UUID, HeldPost>,
        private val fireSupport: FireSupportWorld,
        private val air: AirWorld, private val tanks: TankWorld, private val drones: DroneWorld,
        private val loneOperators: HashSet<UUID>,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val sharedViews: HashMap<UUID, TacticalSnapshot>,
        private val fireTeams: HashMap<UUID, FireTeams>,
        private val teamViews: HashMap<UUID, Pair<Long, Map<AgentId, List<UUID>>>>,
        private val manoeuvreTeams: HashMap<UUID, AgentId>,
        private val children: HashMap<AgentId, Set<AgentId>>,
        private val goals: HashMap<AgentId, PositionIntent>,
        private val assignments: HashMap<AgentId, AssignmentView>,
        @JvmField val areaClocks: HashMap<UUID, AreaControlClock>,
        private val areaObservedAt: HashMap<UUID, Long>,
        private val areaTraces: HashMap<UUID, String>,
        private val areaOccupied: HashMap<UUID, Boolean>,
        private val attacks: HashMap<UUID, AttackProgress>,
        private val shooters: HashMap<UUID, Set<UUID>>,
        private val sectors: HashMap<UUID, ApproachSectors<SectorGroup>>,
        private val arcStalls: HashMap<UUID, ArcStall>,
        private val manoeuvreInputs: HashMap<UUID, ManoeuvreAssessment>,
        private val manoeuvreGroups: HashMap<UUID, SectorGroup>,
        private val operationManoeuvres: HashMap<UUID, OperationManoeuvre>,
        private val sectorTraces: HashMap<UUID, Map<SectorGroup, Double>>,
        private val flankTraces: HashMap<UUID, Int>,
        private val slotSights: HashMap<UUID, SlotSight>,
        private val sectorsHeld: HashMap<UUID, Boolean>,
        private val frontRises: HashMap<UUID, Pair<Long, Point3>>,
        private val refusedRises: HashMap<UUID, List<Vec3>>,
        private val arcing: HashSet<UUID>,
        private val offArc: HashSet<UUID>,
        private val manoeuvres: HashMap<UUID, Set<UUID>>,
        private val boundTraces: HashMap<UUID, Map<UUID, ClosingPost>>,
        private val standings: HashMap<UUID, OperationStanding>,
        private val unverified: HashMap<UUID, Map<UUID, Vec3>>,
        private val unverifiedSeen: HashMap<UUID, Map<UUID, Long>>,
        private val completions: HashMap<UUID, AreaControlTask>,
        private val alarms: HashMap<UUID, SquadAlarms>,
        private val reinforcementFire: HashMap<UUID, Long>,
        private val reinforcementEngaged: HashMap<UUID, Boolean>,
        private val reinforcementPoints: HashMap<UUID, Pair<UUID, Point3>>,
        private val sequences: HashMap<AssignmentTicket, Long>,
        private val retiredAssignments: ArrayList<AssignmentTicket>,
        private val leases: ResourceLeases,
        private val knownOrders: HashMap<UUID, Int>,
        private val missions: HashMap<UUID, SquadMission>,
        private val strategies: HashMap<UUID, Pair<CombatStrategy, Long>>,
        private val seenStrategies: HashMap<UUID, CombatStrategy>,
        private val situations: HashMap<UUID, CombatSituation>,
        private val approaches: HashMap<UUID, SquadApproach>,
        private val flankable: HashSet<UUID>,
        private val flankBlockedAt: HashMap<UUID, Long>,
        private val boundTurns: HashMap<UUID, BoundState>,
        private val supportWaits: HashMap<UUID, Pair<Int, Long>>,
        private val coverStalls: HashMap<UUID, Long>,
        private val rallies: HashMap<UUID, Point3>,
        private val lastHits: HashMap<UUID, Long>,
        private val closeContacts: HashMap<UUID, Long>,
        private val journeys: HashMap<UUID, Int>,
        private val fought: HashMap<UUID, Int>,
        private val contactStops: HashMap<UUID, Int>,
        private val reconProgress: HashMap<UUID, ReconProgress>,
        private val reconnoitring: HashSet<UUID>,
        private val stalking: HashSet<UUID>,
        private val intelWaits: HashMap<UUID, IntelWait>,
        private val intelReleased: HashSet<UUID>,
        private val assaulting: HashSet<UUID>,
        private val assaultBegun: HashSet<UUID>,
        private val intelAnnounced: HashSet<UUID>,
        private val intelStrength: HashMap<UUID, Pair<Int, Int>>,
        private val intelHolds: HashMap<UUID, Pair<Int, Point3>>,
        private val crossings: WaterCrossings,
        private val rides: HashMap<UUID, SquadRide>,
        private val seatsDue: HashMap<UUID, SeatPlan>,
        private val seatChecks: HashMap<UUID, Long>,
        private val stations: HashMap<AgentId, Map<UUID, UUID>>,
        private val stationsDue: HashMap<AgentId, StationPlan>,
        private val stationRefusals: HashMap<UUID, String>,
        private var nextStationCheck: Long,
        private val retreatSmoke: RetreatSmoke,
        private val lastAbove: HashMap<UUID, Long>,
        private val regroupEnds: HashMap<UUID, Long>,
        private val followBeats: HashMap<UUID, Long>,
        private val allocationOrigins: HashMap<UUID, Point3>,
        private val formationDuties: HashMap<UUID, CombatDuty>,
        private val plannedContact: HashMap<UUID, Vec3>,
        private val dutyRules: HashMap<UUID, HeldDuty>,
        private val closeDuties: HashMap<UUID, Long>,
        private val failures: HashMap<UUID, LocalPositionFailure>,
        private val roofFailures: HashMap<UUID, Pair<Point3, Long>>,
        @JvmField val legs: HashMap<UUID, Int>,
        private var nextObservation: Long,
        private var parentTick: Long,
        private var refreshing: Boolean,
        private val ledger: AssignmentLedger,
        private val weighing: HashMap<AgentId, LinkedHashMap<String, List<String>>>,
        private val areaTasks: HashMap<UUID, AreaControlTask>,
    )
}

/*
 * Connects server NPCs to the task-network planner. Each entry point resolves the NPC's
 * ServerLevel to a World, created on first use, and that World holds all tactical state for the
 * level. A World refresh runs at most once per ten ticks, or sooner when the caller's squad has a
 * new order stamp. It snapshots loaded squads, turns new orders into operation command batches,
 * lays out member duties, commands operation, squad, team and NPC agents, and drops whatever is no
 * longer wanted. World.tick refreshes, ticks non-NPC agents once per game tick by level, and then
 * ticks the caller's own agent.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationView
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.AttackPhase
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.DutyUtility
import com.ixrenex.squad.ai.tactics.RideSeat
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.ExecutionReport
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.AttackStrength
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.Cap
import com.ixrenex.squad.entity.ai.MortarDeployment
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import java.util.HashSet
import com.ixrenex.squad.ai.coordination.AssignmentLedger
import com.ixrenex.squad.ai.coordination.AssignmentTicket
import com.ixrenex.squad.ai.coordination.AssignmentView
import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.planning.ResourceLeases
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.ClosingPost
import com.ixrenex.squad.ai.tactics.CombatSituation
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
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.StationPlan
import com.ixrenex.squad.combat.RetreatSmoke
import com.ixrenex.squad.entity.ai.MandatoryRule
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import com.ixrenex.squad.ai.coordination.SquadParticipant
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.planning.ExecutionStatus
import com.ixrenex.squad.ai.tactics.Engage
import kotlin.Pair
import kotlin.text.Charsets
import com.ixrenex.squad.combat.Noticing
import com.ixrenex.squad.combat.ReconReach
import com.ixrenex.squad.combat.tactics.TacticalSnapshotCollector
import com.ixrenex.squad.squad.SquadReports
import net.minecraft.core.BlockPos
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.ai.planning.ActionBinding
import com.ixrenex.squad.ai.tactics.AirSupport
import com.ixrenex.squad.ai.tactics.AmmoWithdrawal
import com.ixrenex.squad.ai.tactics.ArmourResponse
import com.ixrenex.squad.ai.tactics.ArmourUnit
import com.ixrenex.squad.ai.tactics.Boarding
import com.ixrenex.squad.ai.tactics.CoverCycle
import com.ixrenex.squad.ai.tactics.CoverMove
import com.ixrenex.squad.ai.tactics.CrewDuty
import com.ixrenex.squad.ai.tactics.DigIn
import com.ixrenex.squad.ai.tactics.DriveDuty
import com.ixrenex.squad.ai.tactics.DroneStrike
import com.ixrenex.squad.ai.tactics.EngageUnit
import com.ixrenex.squad.ai.tactics.FireSupport
import com.ixrenex.squad.ai.tactics.FlightDuty
import com.ixrenex.squad.ai.tactics.GrenadeThrow
import com.ixrenex.squad.ai.tactics.Grenades
import com.ixrenex.squad.ai.tactics.GunDuty
import com.ixrenex.squad.ai.tactics.HoldHole
import com.ixrenex.squad.ai.tactics.LeaveHole
import com.ixrenex.squad.ai.tactics.MedicalCare
import com.ixrenex.squad.ai.tactics.Resupply
import com.ixrenex.squad.ai.tactics.SelfCare
import com.ixrenex.squad.ai.tactics.SelfTreatment
import com.ixrenex.squad.ai.tactics.StationManning
import com.ixrenex.squad.ai.tactics.StrikeDuty
import com.ixrenex.squad.ai.tactics.SupplyTrip
import com.ixrenex.squad.ai.tactics.TacticalDomain
import com.ixrenex.squad.ai.tactics.TankSupport
import com.ixrenex.squad.ai.tactics.Treatment
import com.ixrenex.squad.ai.coordination.DelegationAction
import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.planning.ActionRegistry
import com.ixrenex.squad.ai.planning.ExecutionTicket
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.planning.HtnPlan
import com.ixrenex.squad.ai.planning.PlanRuntime
import com.ixrenex.squad.ai.tactics.CallOff
import com.ixrenex.squad.ai.tactics.FirePause
import com.ixrenex.squad.ai.tactics.SquadApproaches
import com.ixrenex.squad.ai.tactics.SquadManners
import com.ixrenex.squad.ai.tactics.FireSector
import com.ixrenex.squad.ai.tactics.SquadAssessment
import com.ixrenex.squad.ai.tactics.OperationManoeuvres
import com.ixrenex.squad.ai.tactics.TacticalFacts
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.tactics.TacticalJob
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.CoverMechanics
import com.ixrenex.squad.entity.ai.MandatoryRules
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.ai.coordination.ArrivalReport;
import com.ixrenex.squad.ai.coordination.CommandBatch;
import com.ixrenex.squad.ai.coordination.EntryArea;
import com.ixrenex.squad.ai.coordination.ParticipantRole;
import com.ixrenex.squad.ai.tactics.AttackRoles
import com.ixrenex.squad.ai.tactics.OperationMission;
import com.ixrenex.squad.ai.tactics.TeamMission
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.ai.tactics.Aircraft
import com.ixrenex.squad.ai.tactics.EngageTask
import com.ixrenex.squad.ai.tactics.StrikeCall
import com.ixrenex.squad.ai.tactics.SupportCrew
import com.ixrenex.squad.ai.tactics.Tank
import com.ixrenex.squad.ai.tactics.UnverifiedContacts
import com.ixrenex.squad.combat.Vision
import com.ixrenex.squad.combat.tactics.TacticalContact
import net.minecraft.world.phys.AABB
import com.ixrenex.squad.ai.tactics.AttackMember
import com.ixrenex.squad.ai.coordination.OperationStatus
import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.tactics.CombatStrength
import com.ixrenex.squad.ai.tactics.FallBack
import com.ixrenex.squad.ai.tactics.ReinforcementMarch
import com.ixrenex.squad.combat.tactics.TacticalMember
import com.ixrenex.squad.ai.tactics.FrontProposal
import com.ixrenex.squad.ai.tactics.MemberDuties
import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.DeathSites
import com.ixrenex.squad.combat.tactics.FrontHeights
import com.ixrenex.squad.util.Terrain
import net.minecraft.util.Mth
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.HitResult
import com.ixrenex.squad.ai.tactics.DutyChoice
import com.ixrenex.squad.ai.tactics.DutyDecision
import com.ixrenex.squad.ai.tactics.DutyInputs
import com.ixrenex.squad.ai.tactics.FormationActor
import com.ixrenex.squad.ai.tactics.FrontSector
import com.ixrenex.squad.ai.tactics.OperationFront
import com.ixrenex.squad.ai.tactics.OperationTactics
import com.ixrenex.squad.ai.tactics.PostRequirements
import com.ixrenex.squad.ai.tactics.RuledDuty
import com.ixrenex.squad.ai.tactics.WantedPost
import com.ixrenex.squad.combat.FollowFormation
import com.ixrenex.squad.combat.SquadFormation
import kotlin.math.hypot
import com.ixrenex.squad.ai.tactics.JourneyContact
import com.ixrenex.squad.ai.tactics.SeatAllocation
import com.ixrenex.squad.ai.tactics.SeatRider
import com.ixrenex.squad.ai.tactics.SquadJourney
import com.ixrenex.squad.entity.ai.SquadTransit
import com.ixrenex.squad.ai.tactics.WeaponStations
import com.ixrenex.squad.entity.ai.WeaponStationScan
import com.ixrenex.squad.ai.tactics.BoundTurn
import com.ixrenex.squad.ai.planning.PlanningStatus
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.ai.coordination.AssignmentStatus
import com.ixrenex.squad.ai.coordination.ChildReport
import com.ixrenex.squad.ai.coordination.AssignmentEvent
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.ai.planning.PlanningResult
import com.ixrenex.squad.ai.planning.PlanningEvent
import com.ixrenex.squad.ai.planning.PlanningFeedback
import com.ixrenex.squad.ai.planning.RuntimeEvent
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.atan2
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * Native squad tactics.
 * Per-level world state for the native tactical layer: coordination
 * authority, per-agent planning state, consumed command sequences, the
 * seen-recently cache, the previous wave of command goals, and the
 * per-squad recon timers. Derived or recoverable state only — the
 * durable truth is the squad command on [SquadManager].
 *
 * Tactical checks for squads taking part in operations.
 *
 * Runs the squad, team and soldier planning agents of the native tactics.
 *
 * Process-local bridge between the pure task network and the server tactics
 * facts. It also owns the search time budget and the blackboard memory used by
 * the world snapshot, keeping adapter-only facts out of the pure layer.
 *
 * Native squad tactics for the BT/HTN layer.
 *
 * The native-order execution of the tactics planner.
 *
 * **The NPC bridge.** Runs squad tactics for the NPCs of one level.
 */
object NativeTactics {
    /**
     * Reach passed to MemberDuties.choose whenever a member's duty and fire post are decided in
     * the layout.
     */
    private const val FIRE_POST_REACH = 36.0
    /**
     * At most this many refused rises are remembered per operation. When a ninth is added, the
     * oldest is dropped first.
     */
    private const val MAX_REFUSED_RISES = 8
    /**
     * A front rise chosen by frontRise is reused for this many ticks before the search runs again.
     * This holds even when the last search found no rise.
     */
    private const val FRONT_RISE_TICKS = 100L
    /**
     * While a member keeps the same duty rule, a close-margin duty decision is logged at most once
     * per this many ticks.
     */
    private const val CLOSE_DUTY_LOG_TICKS = 100L
    /**
     * A squad's seating is reconsidered at most once per this many ticks, unless a refused seat
     * clears the wait.
     */
    private const val SEAT_CHECK_TICKS = 20L
    /**
     * Recent contacts within this distance of the attack objective count as threats when
     * attackRoles feeds the attack progress.
     */
    private const val AREA_THREAT_RADIUS = 128.0
    /**
     * Contacts within this distance of the objective count as area contacts in observeArea and as
     * near contacts from which attackRoles tracks defenders.
     */
    private const val AREA_HOLD_RADIUS = 48.0
    /**
     * A recorded shooter counts as having fired on the attack only while alive and within this
     * distance of the objective.
     */
    private const val SHOOTER_RADIUS = 72.0
    /**
     * Roles that take sentry posts, front rises and height posts. They also steer which fire team
     * bounds next in bound overwatch.
     */
    private val HEIGHT_ROLES = setOf(NpcClass.MACHINE_GUNNER, NpcClass.SNIPER)
    internal val MANOEUVRE_ROLES = setOf(NpcClass.RIFLEMAN, NpcClass.GRENADIER, NpcClass.SHOTGUNNER)
    private const val FIRE_PAUSE_TICKS = 60L
    private const val NO_TARGET_PAUSE_TICKS = 10L
    /**
     * Duty rules whose position intents are walked in legs. The completed leg count drives bound
     * turns and the wait for covering fire.
     */
    private val LEG_RULES = setOf("move_to_front", "retreat_bound")
    /**
     * A bound-overwatch turn times out after this many ticks while the squad is not retreating.
     */
    private const val BOUND_TURN_TICKS = 300L
    /**
     * The shorter bound-turn timeout used while the squad's situation is retreating.
     */
    private const val RETREAT_BOUND_TURN_TICKS = 100L
    /**
     * A man who waits this long on one leg without covering fire marks his squad's cover as
     * stalled.
     */
    private const val SUPPORT_STALL_TICKS = 100L
    /**
     * A cover stall stands this long. During that time supportFiring answers false at once.
     */
    private const val COVER_STALL_TICKS = 600L
    /**
     * Position failures older than this are no longer shown in traces, counted by postFailuresOf
     * or used to judge a flank blocked.
     */
    private const val FAILURE_MEMORY_TICKS = 200L
    /**
     * crowded() reuses its last answer for this many ticks before measuring again.
     */
    private const val CROWDING_CHECK_TICKS = 10L
    /**
     * Extra reach added to the spacing while a man is already crowded. He is therefore not
     * released at the same distance that caught him.
     */
    private const val CROWDING_RELEASE = 0.5
    /**
     * A squad can only count as scattered when at least this many men have commanded movement.
     */
    private const val REGROUP_MIN_MEN = 4
    /**
     * At least this many of those men, and also at least a third of them, must stand beyond twice
     * the perimeter radius for the squad to be scattered.
     */
    private const val REGROUP_MIN_SCATTERED = 2
    /**
     * Upper cap on the ratio of fighting men to weighted enemies in the squad assessment.
     */
    private const val MAX_FORCE_RATIO = 4.0
    /**
     * Step sizes used by assess, in order: force ratio, ammo, health, objective distance, light
     * and seconds since contact.
     */
    private const val FORCE_STEP = 0.5
    private const val AMMO_STEP = 0.25
    private const val HEALTH_STEP = 0.2
    private const val DISTANCE_STEP = 32.0
    private const val LIGHT_STEP = 0.25
    private const val SECONDS_STEP = 10.0
    private const val ARMOURED_MEN = 3.0
    private const val MAX_OBJECTIVE_DISTANCE = 160.0
    /**
     * Raw local brightness is divided by this to give the assessed light as a fraction of the
     * maximum.
     */
    private const val MAX_LIGHT = 15.0
    /**
     * Game ticks per second, used to turn the ticks since the newest contact into seconds.
     */
    private const val TICKS_PER_SECOND = 20.0
    private const val MAX_SINCE_CONTACT = 40.0
    /**
     * A squad hit within this many ticks counts as under fire in its combat situation.
     */
    private const val UNDER_FIRE_TICKS = 200L
    /**
     * A retreating squad counts as engaged only for this many ticks after its last close contact.
     */
    private const val RETREAT_CONTACT_TICKS = 40L
    /**
     * The ledge-above flag lasts this long after the focus was last more than four blocks above
     * the squad's centre.
     */
    private const val ENEMY_ABOVE_TICKS = 200L
    /**
     * The regroup strategy counts as regrouping for this many ticks after it was chosen. After
     * that it counts as spent.
     */
    private const val REGROUP_MAX_TICKS = 400L
    /**
     * After a squad leaves the regroup strategy, the regroup still counts as spent for this many
     * ticks.
     */
    private const val REGROUP_COOLDOWN_TICKS = 600L
    private const val REGROUP_PULLBACK = 12.0
    /**
     * A squad's flank stays closed for this many ticks after it was marked blocked. A fresh block
     * is not renewed inside that span.
     */
    private const val FLANK_BLOCK_TICKS = 600L
    /**
     * A flanker counts as boxed in when his recent position failures have reached this many
     * attempts.
     */
    private const val FLANK_BLOCK_FAILURES = 3
    /**
     * Covering men count as firing when they fired within this many ticks.
     */
    private const val SUPPORT_FIRE_TICKS = 40
    private const val EYE_HEIGHT = 1.6
    /** Planner state per server level. */
    private val worlds = HashMap<ServerLevel, World>()
    /**
     * Hook called with the agent's level after every planning result of any agent in any level.
     */
    internal var planResultObserver: ((AgentLevel) -> Unit)? = null
    /**
     * Classes that the squad layout plans as ground men. Mortar men are not here; they are brought
     * in as crews.
     */
    private val GROUND = setOf(
        NpcClass.RIFLEMAN,
        NpcClass.SHOTGUNNER,
        NpcClass.MACHINE_GUNNER,
        NpcClass.SNIPER,
        NpcClass.GRENADIER,
        NpcClass.MEDIC,
        NpcClass.DRONE_OPERATOR,
        NpcClass.SCOUT)
    /**
     * Each engaging() call keeps the man a lone engager for this many ticks from the current game
     * time.
     */
    private const val ENGAGER_TICKS = 40L
    /**
     * A discovered recon squad is sent this much further from the threat than it stands now.
     */
    private const val WITHDRAW_DISTANCE = 80.0
    /**
     * A squad waiting with recon counts as engaged when any contact is within this horizontal
     * distance of its centre.
     */
    private const val ASSAULT_RANGE = 48.0
    /**
     * Known contacts within this horizontal distance of the objective are the ones counted for
     * recon intel.
     */
    private const val INTEL_RADIUS = 48.0
    private const val SAME_BEARING = 1e-06

    /**
     * Creates the level's World on first use. The NPC's level is cast to ServerLevel, so only
     * server-side NPCs belong here.
     */
    private fun world(npc: NpcEntity): World =
        worlds.getOrPut(npc.level() as ServerLevel) { World(npc.level() as ServerLevel) }

    /**
     * Only NPCs the tactics cover trigger a world refresh: squad ground men, mortar men, aircrew,
     * drone operators and men needing a lone root. The refresh itself is still throttled.
     */
    fun refresh(npc: NpcEntity) {
        if (planned(npc) || supports(npc) || needsOwnRoot(npc)) {
            world(npc).refresh(npc)
        }
    }

    /** Whether a living, unmounted NPC outside any squad plan still needs its own planning root. */
    fun needsOwnRoot(npc: NpcEntity): Boolean =
        npc.vehicle == null && npc.isAlive &&
            (   // a ground man the supply care wants planned on his own
                (GROUND.contains(npc.npcClass) && world(npc).supplies.needsLoneRoot(npc)) ||
                // under fire or dug in
                answersFireAlone(npc))

    /**
     * Suppression or a held dug-in activity makes a man a lone planning root even inside a squad,
     * as long as no other plan already wants him.
     */
    private fun answersFireAlone(npc: NpcEntity): Boolean =
        npc.isSuppressed || npc.holds(NpcActivity.DUG_IN)

    /**
     * Crew, air or drone roles bring an NPC into refresh even when he is not a planned ground man.
     */
    private fun supports(npc: NpcEntity): Boolean =
        crewed(npc) || aircrew(npc) || operatesDrone(npc)

    fun operatesDrone(npc: NpcEntity): Boolean = DroneWorld.operates(npc)

    fun keepFlying(npc: NpcEntity) {
        world(npc).keepFlying(npc)
    }

    fun aircrew(npc: NpcEntity): Boolean = AirRoster.aircrew(npc)

    fun drivesTank(npc: NpcEntity): Boolean = TankRoster.atWheel(npc)

    /**
     * An unmounted mortar man. Squad membership is not checked here.
     */
    fun crewed(npc: NpcEntity): Boolean =
        npc.vehicle == null && npc.npcClass == NpcClass.MORTAR

    /**
     * Only unmounted ground-class NPCs that belong to a squad are planned through the squad
     * layout.
     */
    fun planned(npc: NpcEntity): Boolean =
        npc.vehicle == null && GROUND.contains(npc.npcClass) && npc.currentSquad() != null

    /**
     * Refreshes the level's world and runs its agents for this tick; see World.tick for the order.
     */
    fun tick(npc: NpcEntity) {
        world(npc).tick(npc)
    }

    fun keepAloft(npc: NpcEntity) {
        world(npc).keepAloft(npc)
    }

    /**
     * Crowding spacing for the man, adjusted when he holds an overwatch slot; see World.spacing.
     */
    fun spacing(npc: NpcEntity): Double = world(npc).spacing(npc)

    /**
     * Answers the movement assignment of the man's current position action. It is null when he is
     * not planned, has no action, or his duty does not command movement. The refresh runs first,
     * so a changed order is seen.
     */
    fun assignment(npc: NpcEntity): NativeAssignment? {
        if (!planned(npc)) return null
        refresh(npc)
        return world(npc).actions[npc.uuid]?.takeIf { it.intent.commandsMovement }?.assignment
    }

    /**
     * Reads the map without creating a world, so it answers null where the level has no tactical
     * state yet.
     */
    internal fun teamOf(npc: NpcEntity): AgentId? =
        worlds[npc.level()]?.teamOf(AgentId(AgentLevel.NPC, npc.uuid))

    /**
     * Counts members whose last fire-slot search found no post with sight. It is zero without a
     * world.
     */
    internal fun slotsWithoutSight(level: ServerLevel, members: Collection<UUID>): Int =
        worlds[level]?.slotsWithoutSight(members) ?: 0

    /**
     * True only while the man's current position action claims where he looks.
     */
    fun ownsLook(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.actions?.get(npc.uuid)?.ownsLook ?: false

    /**
     * Ticks the man's world first, so calling this drives the planner. He then owns his movement
     * only when movable and either holding a movement assignment or running an engage action.
     */
    fun ownsMovement(npc: NpcEntity): Boolean {
        tick(npc)
        return movable(npc) && (assignment(npc) != null || world(npc).engages(npc))
    }

    /**
     * Mounted NPCs never become lone engagers.
     */
    fun engaging(npc: NpcEntity) {
        if (npc.vehicle == null) world(npc).engaging(npc)
    }

    fun travelling(npc: NpcEntity): Boolean = worlds[npc.level()]?.travelling(npc) ?: false

    /**
     * The level is cast with as?, so an NPC in a non-server level answers false.
     */
    fun onSupplyTrip(npc: NpcEntity): Boolean =
        (npc.level() as? ServerLevel)?.let { worlds[it]?.supplies?.onTrip(npc) == true } ?: false

    fun stationOf(npc: NpcEntity): UUID? = worlds[npc.level()]?.stationOf(npc)

    fun seatOf(npc: NpcEntity): RideSeat? = worlds[npc.level()]?.seatOf(npc)

    fun holdsPace(npc: NpcEntity, vehicle: Vec3, destination: Vec3): Boolean =
        worlds[npc.level()]?.holdsPace(npc, vehicle, destination) ?: false

    fun walks(npc: NpcEntity): Boolean = worlds[npc.level()]?.walks(npc) ?: false

    /**
     * Drops the refused seat from the squad's current ride and remembers the refusal for this
     * trip.
     */
    fun seatRefused(npc: NpcEntity, vehicle: UUID) {
        worlds[npc.level()]?.seatRefused(npc, vehicle)
    }

    /**
     * True while the man's duty rule is the retreat rule for being settled at the rally.
     */
    fun settledAtRally(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.dutyRule(npc.uuid) == MemberDuties.RETREAT_SETTLED_RULE

    fun dutyRule(npc: NpcEntity): String? = worlds[npc.level()]?.dutyRule(npc.uuid)

    fun hasAgent(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.agents?.containsKey(AgentId(AgentLevel.NPC, npc.uuid)) ?: false

    /**
     * A squadless NPC has no alarm board, so what he hears is ignored.
     */
    fun heard(npc: NpcEntity, at: Vec3, walk: Boolean = false) {
        val squad = npc.squadId ?: return
        world(npc).heard(squad, point(at), npc.level().gameTime, walk)
    }

    /**
     * True while the man's current position action carries the search duty.
     */
    fun scouting(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.actions?.get(npc.uuid)?.intent?.duty == CombatDuty.SEARCH

    /**
     * Asks the current position action to recover its fire post. Nothing happens when the man has
     * no action.
     */
    fun reposition(npc: NpcEntity) {
        world(npc).actions[npc.uuid]?.requestFireRecovery(npc.level().gameTime)
    }

    /**
     * Returns only the march point cached for the squad's pending command. It never computes a new
     * one.
     */
    fun reinforcementPoint(npc: NpcEntity): Point3? = npc.squadId?.let {
        worlds[npc.level()]?.reinforcementPoint(it)
    }

    /**
     * Unlike most queries here, this creates the level's world when it is missing.
     */
    fun operation(npc: NpcEntity): OperationView? = npc.currentSquad()?.let {
        world(npc).operations.operationOf(it.id)
    }

    fun operationOf(level: ServerLevel, squad: UUID): OperationView? = worlds[level]?.operations?.operationOf(squad)

    /**
     * True when the man's squad shares its operation with at least one other squad.
     */
    fun coordinated(npc: NpcEntity): Boolean =
        (operation(npc)?.members?.size ?: 0) > 1

    /**
     * The phase comes from the attack progress kept for the operation, so it is null before any
     * area task has been laid out.
     */
    fun attackPhase(npc: NpcEntity): AttackPhase? =
        operation(npc)?.let { world(npc).attackPhase(it.id) }

    fun strategy(level: ServerLevel, squad: UUID): CombatStrategy? = worlds[level]?.strategyOf(squad)

    fun approach(level: ServerLevel, squad: UUID): SquadApproach? = worlds[level]?.approachOf(squad)

    fun boundTurn(level: ServerLevel, squad: UUID): Int? = worlds[level]?.boundTurnOf(squad)

    /**
     * Each world cancels its operation agents and empties its tables before the map is dropped.
     * Decision traces and attack strength records are then cleared process-wide.
     */
    fun clearAll() {
        worlds.values.forEach(World::clear)
        worlds.clear()
        DecisionTrace.clearAll()
        AttackStrength.clearAll()
    }

    /** Diagnostics sections for the trace debug command. */
    fun traceSections(): List<DecisionTrace.Section> {
        // Sections are built first. Afterwards only the traces of current squads, their members
        // and their operations are kept, across all levels.
        val sections = worlds.values.flatMap(World::traceSections)
        DecisionTrace.retain(worlds.values.flatMapTo(HashSet(), World::traceIds))
        return sections
    }

    /** Whether any level's tactical state holds an area for [squad]. */
    fun holdsArea(squad: UUID): Boolean = worlds.values.any { it.holdsArea(squad) }

    /**
     * Records the death of [entity] for later handling, but only when an
     * active squad command targets it.
     */
    fun targetDeath(
        entity: LivingEntity,
        cancelled: () -> Boolean,
    ) {
        // Levels without tactical state are ignored. Only an active squad command whose goal is
        // this entity makes the death worth recording.
        val level = entity.level() as? ServerLevel ?: return
        val world = worlds[level] ?: return
        val targeted =
            SquadManager.get(level).all().any {
                it.commandOutcome == CommandOutcome.ACTIVE &&
                    (it.command?.goal as? ObjectiveKey.Entity)?.id == entity.uuid
            }
        if (targeted) {
            // The next refresh reads this entry. If the death was not cancelled and the entity is
            // dead or dying, attacks on it complete and fall back to defending.
            world.pendingDeaths[entity.uuid] = PendingDeath(entity, cancelled)
        }
    }

    /** [witness] sees [enemy]: his squad records the contact, and his side knows of the enemy from now on. */
    fun observe(
        witness: NpcEntity,
        enemy: LivingEntity,
    ) {
        // A squadless witness records nothing, not even faction awareness.
        val squad = witness.currentSquad() ?: return
        val now = witness.level().gameTime
        // Faction-wide awareness is stamped before the squad's own contact record is updated.
        TeamAwareness.seen(squad.faction, enemy.uuid, now)
        // An existing contact keeps its first-seen tick and gains the new witness. Position,
        // motion, armour flag and eye position take the latest sighting. For example, a contact
        // seen by one man at tick 100 and another at 120 keeps first-seen 100 and lists both.
        val known = squad.tactics.contacts[enemy.uuid]
        squad.tactics.contacts[enemy.uuid] = TacticalContact(
            enemy.uuid, enemy.position(), now, enemy.deltaMovement, VehicleTargeting.isGroundArmour(enemy),
            firstSeenAt = known?.firstSeenAt ?: now, seenBy = known?.seenBy.orEmpty() + witness.uuid, eye = enemy.eyePosition,
        )
    }

    /** A recon scout under fire reveals where the fire came from. */
    fun scoutHit(npc: NpcEntity) {
        // Only scouts of recon squads give away where the fire came from. The point is the man's
        // incoming fire at the current tick.
        if (npc.npcClass == NpcClass.SCOUT) {
            reconSquadOf(npc)?.let {
                world(npc).recon.discover(it, "hit", npc.incomingFire.point(npc.level().gameTime))
            }
        }
    }

    /** Remembers hostile shooters of an attacking squad. */
    fun shotBy(
        npc: NpcEntity,
        shooter: Entity?,
    ) {
        // Squads on other orders record no shooters. attackRoles drains this set every time it
        // runs.
        val squad = npc.currentSquad()?.takeIf { it.order == SquadOrder.ATTACK } ?: return
        // Only living shooters hostile to the man are remembered.
        if (shooter is LivingEntity && SquadTeams.isHostile(npc, shooter)) {
            world(npc).shooters.getOrPut(squad.id) { HashSet() }.add(shooter.uuid)
        }
    }

    /** Recon bookkeeping when [hunter] picks [target]: a targeted scout is discovered, a targeting scout has seen. */
    fun targetTaken(
        hunter: NpcEntity,
        target: LivingEntity,
    ) {
        // A hostile scout of a recon squad that is picked as a target counts as discovered at the
        // hunter's position.
        if (target is NpcEntity && target.npcClass == NpcClass.SCOUT && SquadTeams.isHostile(hunter, target)) {
            reconSquadOf(target)?.let {
                // The spotting details, including a line-of-sight check, are gathered only while
                // that log group is on.
                if (DebugFlags.on(LogGroup.SPOTTING)) {
                    DebugFlags.log(
                        LogGroup.SPOTTING,
                        "[recon] scout={} taken by {} {} at {} scoutPose={} scoutMoving={} sees={}",
                        target.uuid,
                        hunter.npcClass,
                        hunter.uuid,
                        "%.1f".format(hunter.distanceTo(target)),
                        target.pose,
                        target.walkAnimation.isMoving,
                        hunter.sensing.hasLineOfSight(target),
                    )
                }
                world(target).recon.discover(it, "targeted", hunter.position())
            }
        }
        // A scout who picks any target counts as having seen the enemy for his recon squad.
        if (hunter.npcClass == NpcClass.SCOUT) {
            reconSquadOf(hunter)?.let { world(hunter).recon.saw(it) }
        }
    }

    /** The squad of [npc] if it is a recon squad. */
    private fun reconSquadOf(npc: NpcEntity): Squad? =
        npc.currentSquad()?.takeIf { s ->
            (npc.level() as? ServerLevel)?.let { SquadManager.get(it).isReconSquad(s) } ?: false
        }

    /** Whether [npc] must hold its fire, as a recon scout or under the infantry rule. */
    fun holdsFire(npc: NpcEntity): Boolean {
        // The recon scout rule wins first. Otherwise the infantry rule weighs the squad's settled
        // intel hold against pending incoming fire.
        if (scoutHoldsFire(npc)) return true
        val level = npc.level() as? ServerLevel ?: return false
        val squad = npc.currentSquad() ?: return false
        return ReconRules.infantryHoldsFire(
            worlds[level]?.holdsShort(squad) ?: false,
            npc.incomingFire.pending(level.gameTime),
        )
    }

    /**
     * True only for scouts of recon squads whose squad stands under the recon hold-fire rule.
     */
    fun scoutHoldsFire(npc: NpcEntity): Boolean {
        val level = npc.level() as? ServerLevel ?: return false
        val squad = npc.currentSquad() ?: return false
        return npc.npcClass == NpcClass.SCOUT &&
            SquadManager.get(level).isReconSquad(squad) &&
            world(npc).squadHoldsFire(squad)
    }

    /** How the squad of [npc] waits for intel; [IntelWait.NONE] without a squad or tactical state. */
    fun intelWait(npc: NpcEntity): IntelWait = npc.squadId?.let { worlds[npc.level()]?.intelWait(it) } ?: IntelWait.NONE

    /** Whether the operation [squad] is committed to is still waiting. */
    fun holdsReconSightings(
        level: ServerLevel,
        squad: UUID?,
    ): Boolean {
        // Squadless NPCs and levels without state never hold. Otherwise the operation the squad is
        // committed to is asked whether it still waits for intel.
        if (squad == null) return false
        val world = worlds[level] ?: return false
        return world.operations.committedTo(squad)?.let { world.operationWaits(it, level.gameTime) } ?: false
    }

    /** The recon stage of [squad] in [level], if the level has tactical state. */
    fun reconStage(
        level: ServerLevel,
        squad: UUID,
    ): ReconStage? = worlds[level]?.reconStageOf(squad)

    /**
     * True for scouts whose squad has passed staging on hidden recon, see reconStage.
     */
    fun stalks(npc: NpcEntity): Boolean =
        npc.npcClass == NpcClass.SCOUT && npc.squadId?.let { worlds[npc.level()]?.stalks(it) } == true

    /** Without tactical state for the level, every spot counts as sheltered. */
    internal fun armourSheltered(
        npc: NpcEntity,
        feet: Vec3,
    ): Boolean = worlds[npc.level()]?.armourSafe(npc, feet) ?: true

    /**
     * The squad snapshot merged with the allied contacts of its operation. It is null for
     * squadless NPCs or squads not yet snapshotted.
     */
    fun snapshot(npc: NpcEntity): TacticalSnapshot? = npc.squadId?.let { world(npc).combatView(it) }

    /**
     * Creates the world when missing and answers empty when the man has no agent.
     */
    fun reports(npc: NpcEntity): Map<String, ExecutionReport> =
        world(npc).agents[AgentId(AgentLevel.NPC, npc.uuid)]?.runtime?.reports ?: emptyMap()

    /**
     * Counts only recent positioning failures; see postFailuresOf.
     */
    fun postFailures(npc: NpcEntity): Int = world(npc).postFailuresOf(npc.uuid)

    /** A living, unmounted NPC whose feet are free or held only by tactical plans or mortar deployment. */
    fun movable(npc: NpcEntity): Boolean =
        npc.isAlive &&
            npc.vehicle == null &&
            npc.mayFor(NpcActivity.TACTIC, Cap.FEET) { it is PlanExecutor || it == MortarDeployment }

    /**
     * The check is a function value, so each call reads the state at that moment rather than at
     * construction. This is not a data class, so two instances are equal only when they are the
     * same object.
     *
     * The cancelled check is kept for later evaluation, when the death is handled, not at
     * recording time.
     */
    class PendingDeath(
        val entity: LivingEntity,
        val cancelled: () -> Boolean,
    )

    /** An action that publishes a value while it runs and drops it on cancel. */
    private class Allotment<T>(
        private var given: T,
        private val read: (Any?) -> T?,
        private val put: (T) -> Unit,
        private val drop: () -> Unit,
    ) : ActionExecution {
        /**
         * Writes the current value out through the setter and keeps the action running.
         */
        private fun publish(): ActionUpdate {
            put(given)
            return ActionUpdate.Running
        }

        /**
         * Starting publishes the value handed in at construction.
         */
        override fun start(now: Long): ActionUpdate = publish()

        /**
         * Ticking never re-publishes. Only start and revise write the value.
         */
        override fun tick(now: Long): ActionUpdate.Running = ActionUpdate.Running

        override fun revise(
            spec: ActionSpec<*>,
            now: Long,
        ): Boolean {
            // The new value is read from the spec's parameters. Parameters of another kind or
            // owner give null, and the revision is declined.
            given = read(spec.parameters) ?: return false
            publish()
            return true
        }

        /**
         * Suspension leaves the published value in place.
         */
        override fun suspend(
            now: Long,
            reason: String,
        ) {
        }

        /**
         * Resuming does nothing, since the value was never withdrawn.
         */
        override fun resume(now: Long) {
        }

        override fun cancel(
            now: Long,
            reason: String,
        ) {
            // Cancellation is the only path that withdraws the published value.
            drop()
        }
    }

    /**
     * A lone engager: the tick his engage lasts until, the command id his agent is commanded with,
     * and the order stamp that id was minted for.
     */
    private data class Engager(val until: Long, val command: UUID, val stamp: Int)

    /**
     * WAITING means the operation still holds its assault for recon. WITH_RECON means recon is
     * present but the wait has ended. NONE means neither applies.
     */
    enum class IntelWait {
        NONE,
        WAITING,
        WITH_RECON,
    }

    /**
     * One group of an operation's approach: a squad's manoeuvre team when manoeuvre is true,
     * otherwise the rest of that squad.
     */
    private data class SectorGroup(val squad: UUID, val manoeuvre: Boolean)

    /**
     * A cached fire-slot search: the slot anchor it answered, the post with sight it found (null
     * for none), and the tick it ran.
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
     * A squad's seating under one order stamp, with the vehicles each man has refused during that
     * trip.
     */
    private data class SquadRide(
        val stamp: Int,
        val seats: SeatPlan,
        val refused: Map<UUID, Set<UUID>> = emptyMap(),
    )

    /**
     * Per-level world so nothing accumulates across server lifetimes.
     * Tactical state kept for one server level.
     * Per-level recon, intel and assault state for the squads.
     * Executes the tactical actions of the squads in one level.
     * The planning world: agents, their facts, and the records their chosen plans leave behind.
     * The world as the tactics see it.
     * Per-level tactical memory: fire-slot sights, front rises, refused rises, squad alarms and position failures.
     * Per-level tactical state and the squad decisions that read and write it.
     * Per-`ServerLevel` bundle of the native action bindings and the state they share.
     * Tactical state kept for a single [ServerLevel].
     * The native layer's per-level state: the planner's agents and the
     * records its tactics keep from tick to tick.
     *
     * Per-level tactical state. Recon progress, starting strength and intel hold points are each keyed
     * to the squad's current order stamp, so a new order starts them afresh.
     *
     * Holds all per-squad, per-operation and per-actor tactical state between refreshes.
     *
     * World-bound tactical state: the level, cover, fire support, operations, tactical snapshots
     * and the per-operation attack memory.
     *
     * Tactical state of the native operations in one level: weighs the strength
     * of each operation's attacking squads and calls off an attack that has to
     * withdraw.
     *
     * Per-level tactical state: the maps below carry the combat bookkeeping of
     * squads, members and operations from one tick to the next.
     *
     * Combat bookkeeping: strategies, situations, flank and bound-overwatch
     * state per squad, plus leg counts and positioning failures per agent.
     *
     * Reads the shared maps it is given; only traceIds changes one of them, weighing.
     */
    @Suppress("LongParameterList")
    class World(val level: ServerLevel) {
        /**
         * Deaths recorded by targetDeath. Each refresh reads this map and then empties it.
         */
        val pendingDeaths = HashMap<UUID, PendingDeath>()

        /**
         * Insertion order is kept, so iteration visits agents in the order they were added.
         *
         * Insertion order is kept, so iteration follows agent creation order.
         */
        val agents = LinkedHashMap<AgentId, PlanningAgent>()

        /**
         * The position action each man is executing. executePosition replaces it. It is removed
         * when a cover or engage action takes over or the assignment is revoked, and its overwatch
         * post is saved in heldPosts each time.
         */
        val actions = HashMap<UUID, NativePositionAction>()
        /**
         * Per-man armour state kept across armour actions. When the man leaves the desired agents,
         * its firing-spot reservation is released.
         */
        private val armour = HashMap<UUID, ArmourState>()
        /**
         * Per-man cover state. When the man leaves the desired agents, his dug-in activity is
         * released.
         */
        private val cover = HashMap<UUID, CoverState>()
        private val roofs = RoofSearch()
        /**
         * Per-man crowding answer with the tick it was measured, reused for the crowding check
         * interval.
         */
        private val crowding = HashMap<UUID, Pair<Long, Boolean>>()
        /**
         * Per-man engage state shared by the engage facts and the engage actions.
         */
        private val engageStates = HashMap<UUID, EngageState>()

        /** NPCs currently commanded alone with an engage task. */
        private val engagers = HashMap<UUID, Engager>()

        /** NPCs currently commanded alone as root agents. */
        private val loneRooted = HashSet<UUID>()

        /**
         * Per-man engage bands read by the engage facts.
         */
        private val engageBands = HashMap<UUID, EngageBands>()
        /**
         * Care helpers, each adding facts for a man and building his actions. supplies is also
         * read by the outer object for lone roots and supply trips.
         */
        private val grenades = GrenadeChoice(level)
        private val medics = MedicCare(level)
        private val selfCare = SelfTreatCare(level)
        internal val supplies = SupplyCare(level)

        /** Recon recovery timers are bridge state because the durable model is intentionally passive. */
        val recon = ReconWatch()

        /** The rule currently suspending each man's plan. */
        private val suspendedBy = HashMap<UUID, MandatoryRule>()

        /**
         * Overwatch posts saved from a replaced or removed position action and handed to the man's
         * next one.
         */
        private val heldPosts = HashMap<UUID, HeldPost>()

        /**
         * Support worlds for fire-support crews, aircraft, tanks and drones. Each keeps its roster
         * and is swept once the refresh knows the desired agents.
         */
        private val fireSupport = FireSupportWorld(level)
        private val air = AirWorld(level)
        private val tanks = TankWorld(level)
        private val drones = DroneWorld(level)

        /** Squadless drone operators commanded alone. */
        private val loneOperators = HashSet<UUID>()

        /**
         * Gathers squads into operations. Alliances come from faction diplomacy, and every
         * participant accepts any order.
         */
        val operations = OperationRegistry(::allied, ::acceptsAnyOrder)

        /** Tactical snapshot per squad. */
        private val snapshots = HashMap<UUID, TacticalSnapshot>()

        /**
         * Per-refresh cache of combatView. It is cleared at the start of each refresh and again
         * after arrivals are reported.
         */
        private val sharedViews = HashMap<UUID, TacticalSnapshot>()
        /**
         * Per-squad fire-team allocator, created on first use and dropped only when the squad is
         * deleted.
         */
        private val fireTeams = HashMap<UUID, FireTeams>()
        /**
         * Fire teams per squad with the tick they were computed, so teamsOf assigns at most once
         * per game tick.
         */
        private val teamViews = HashMap<UUID, Pair<Long, Map<AgentId, List<UUID>>>>()
        /**
         * The fire team each splitting squad manoeuvres with, kept while that team still exists.
         */
        private val manoeuvreTeams = HashMap<UUID, AgentId>()

        /** The member agents of each team agent. */
        private val children = HashMap<AgentId, Set<AgentId>>()

        /**
         * The position intent last assigned to each NPC agent by its parent. It is read for
         * covering fire, the wait for covering fire and failure anchors.
         */
        private val goals = HashMap<AgentId, PositionIntent>()

        /**
         * The live assignment of each child agent, reported to the ledger after each of its ticks.
         */
        private val assignments = HashMap<AgentId, AssignmentView>()
        /**
         * Area control clock per operation, fed by observeArea and read for the area-secured fact
         * and for completion.
         */
        internal val areaClocks = HashMap<UUID, AreaControlClock>()
        /**
         * Tick of the last area observation per operation. The area-secured fact is only offered
         * once one exists.
         */
        private val areaObservedAt = HashMap<UUID, Long>()
        /**
         * Last logged area-clock line per operation, so the log only shows changes.
         */
        private val areaTraces = HashMap<UUID, String>()
        /**
         * Whether enough attackers stand on the objective, per operation.
         */
        private val areaOccupied = HashMap<UUID, Boolean>()
        /**
         * Attack progress per operation: phase, defenders, roles and bounds.
         */
        private val attacks = HashMap<UUID, AttackProgress>()

        /** Shooters recorded per squad, drained when read. */
        val shooters = HashMap<UUID, HashSet<UUID>>()

        /**
         * Approach sectors per operation, kept between refreshes so bearings and refused sectors
         * persist.
         */
        private val sectors = HashMap<UUID, ApproachSectors<SectorGroup>>()
        /**
         * Per-operation record of how far each arcing man still has to go, used to spot stuck
         * flankers.
         */
        private val arcStalls = HashMap<UUID, ArcStall>()

        /** Inputs the operation estimated for its manoeuvre. */
        private val manoeuvreInputs = HashMap<UUID, ManoeuvreAssessment>()

        /**
         * The group measured for the operation's manoeuvre assessment.
         */
        private val manoeuvreGroups = HashMap<UUID, SectorGroup>()

        /** The operation's manoeuvre, published to its children through the operation facts. */
        private val operationManoeuvres = HashMap<UUID, OperationManoeuvre>()

        /**
         * Last logged bearings per operation.
         */
        private val sectorTraces = HashMap<UUID, Map<SectorGroup, Double>>()
        /**
         * Last logged flanking count per operation.
         */
        private val flankTraces = HashMap<UUID, Int>()
        /**
         * Last fire-slot search per member. It is dropped when a new order reaches his squad.
         */
        private val slotSights = HashMap<UUID, SlotSight>()
        /**
         * False when more than half of some bearing's ready men are still arcing. attackRoles
         * treats a missing entry as open.
         */
        private val sectorsHeld = HashMap<UUID, Boolean>()
        /**
         * The tick a front rise was chosen and the rise itself, which may be null.
         */
        private val frontRises = HashMap<UUID, Pair<Long, Point3?>>()
        /**
         * Rises that height men failed to reach, left out of later rise searches.
         */
        private val refusedRises = HashMap<UUID, MutableList<Vec3>>()
        /**
         * Men given an arc waypoint in the latest layout.
         */
        private val arcing = HashSet<UUID>()
        /**
         * Men with a bearing but no waypoint in the latest layout. They get slack on their next
         * arc.
         */
        private val offArc = HashSet<UUID>()

        /** Members currently manoeuvring, per squad. */
        private val manoeuvres = HashMap<UUID, Set<UUID>>()

        /**
         * Last logged closing posts per operation.
         */
        private val boundTraces = HashMap<UUID, Map<UUID, ClosingPost>>()
        /**
         * Last attack standing per operation, logged on change and dropped on call-off.
         */
        private val standings = HashMap<UUID, OperationStanding>()
        /**
         * Contacts remembered per operation, in insertion order, until they are verified gone or
         * expire.
         */
        private val unverified = hashMapOf<java.util.UUID, MutableMap<java.util.UUID, Vec3>>()
        /**
         * Tick each remembered contact was last seen, per operation.
         */
        private val unverifiedSeen = hashMapOf<java.util.UUID, MutableMap<java.util.UUID, Long>>()
        /**
         * Area tasks whose secure step completed this tick, handled by finishAreas.
         */
        private val completions = HashMap<UUID, AreaControlTask>()
        /**
         * Alarm board per squad for heard positions.
         */
        private val alarms = HashMap<UUID, SquadAlarms>()

        // Reinforcement march: tick of the last incoming fire, and whether the squad is engaged.
        private val reinforcementFire = HashMap<UUID, Long>()

        /**
         * Whether each reinforcing squad was judged engaged on its march last time.
         */
        private val reinforcementEngaged = HashMap<UUID, Boolean>()

        // The march point tied to the squad's current pending command. A new command invalidates it.
        private val reinforcementPoints = HashMap<UUID, Pair<UUID, Point3>>()

        /**
         * Report sequence per assignment ticket, counting up from one.
         */
        private val sequences = HashMap<AssignmentTicket, Long>()
        /**
         * Revoked tickets, forgotten by the ledger at the end of the refresh.
         */
        private val retiredAssignments = ArrayList<AssignmentTicket>()
        /**
         * Resource leases shared by every agent's plan runtime.
         */
        private val leases = ResourceLeases()
        /**
         * Each squad's latest mission: its teams and their position intents.
         */
        private val missions = HashMap<UUID, SquadMission>()

        /**
         * Each squad's combat strategy and the time it was chosen.
         * Current strategy per squad.
         */
        private val strategies = HashMap<UUID, Pair<CombatStrategy, Long>>()

        /** Situation state per squad. */
        private val situations = HashMap<UUID, CombatSituation>()

        /** Flank approaches chosen by the squad plans, kept only while the flank is open. */
        private val approaches = HashMap<UUID, SquadApproach>()

        /**
         * Weapon-station plans per team agent. They are rebuilt on each station check and read as
         * the team's STATIONS fact.
         */
        private val stationsDue = HashMap<AgentId, StationPlan>()

        /** When each squad last left the regroup strategy. */
        private val regroupEnds = HashMap<UUID, Long>()

        /**
         * Per actor, the leg count and the tick he began waiting for covering fire on that leg.
         */
        private val supportWaits = HashMap<UUID, Pair<Int, Long>>()
        /**
         * Tick each squad's cover was last marked stalled.
         */
        private val coverStalls = HashMap<UUID, Long>()
        /**
         * Tick of each squad's last close contact.
         */
        private val closeContacts = HashMap<UUID, Long>()

        /** Last order stamp each squad's ride was planned for. */
        private val journeys = HashMap<UUID, Int>()

        /**
         * Order stamp under which the squad met the operation's defence on its journey.
         */
        private val fought = HashMap<UUID, Int>()
        /**
         * Order stamp under which the squad's men saw an enemy on the journey.
         */
        private val contactStops = HashMap<UUID, Int>()
        /**
         * Recon progress per squad, restarted when the order stamp changes.
         */
        private val reconProgress = HashMap<UUID, ReconProgress>()
        /**
         * Squads on hidden recon in the latest layout, read as the RECONNOITRING fact.
         */
        private val reconnoitring = HashSet<UUID>()
        /**
         * Recon squads past staging, whose scouts stalk.
         */
        private val stalking = HashSet<UUID>()
        /**
         * Current intel wait per squad, set by awaitingIntel.
         */
        private val intelWaits = HashMap<UUID, IntelWait>()
        /**
         * Operations whose intel wait has ended. The release is permanent for the operation.
         */
        private val intelReleased = HashSet<UUID>()
        /**
         * Operations whose infantry came under fire, or near enemies, while waiting with recon.
         */
        private val assaulting = HashSet<UUID>()
        /**
         * Operations whose attack has left the deploy phase.
         */
        private val assaultBegun = HashSet<UUID>()
        /**
         * Operations whose intel wait has already been announced.
         */
        private val intelAnnounced = HashSet<UUID>()
        /**
         * Per squad, the order stamp and the living count at its first engagement check.
         */
        private val intelStrength = HashMap<UUID, Pair<Int, Int>>()
        /**
         * Per squad, the order stamp and the settled intel hold point.
         */
        private val intelHolds = HashMap<UUID, Pair<Int, Point3>>()
        /**
         * Tracks squads crossing water. A crossing squad skips recon and intel holds.
         */
        private val crossings = WaterCrossings(level)
        /**
         * Seating per squad. Entries whose stamp no longer matches the recorded journey are
         * dropped each refresh.
         */
        private val rides = HashMap<UUID, SquadRide>()
        /**
         * Seat plan due per travelling squad, read as the SEATS fact.
         */
        private val seatsDue = HashMap<UUID, SeatPlan>()
        /**
         * Earliest tick at which each squad's seating may be checked again.
         */
        private val seatChecks = HashMap<UUID, Long>()
        /**
         * Committed weapon stations per team: vehicle to gunner.
         */
        private val stations = HashMap<AgentId, Map<UUID, UUID>>()
        /**
         * Last station refusal reason per squad, so a refusal is logged once per onset.
         */
        private val stationRefusals = HashMap<UUID, String?>()
        /**
         * Throws covering smoke for retreating squads.
         */
        private val retreatSmoke = RetreatSmoke(level)
        /**
         * The roof that last failed each man, with the tick it failed.
         */
        private val roofFailures = HashMap<UUID, Pair<Point3, Long>>()

        /** Completed leg count, per agent. */
        val legs = HashMap<UUID, Int>()

        /** Squads that have a flank available. */
        private val flankable = HashSet<UUID>()

        /** The moment each squad last had its flank marked as blocked. */
        private val flankBlockedAt = HashMap<UUID, Long>()

        /** The squad's current bound-overwatch turn. */
        private val boundTurns = HashMap<UUID, BoundState>()

        /** Latest local positioning failure, per agent. */
        private val failures = HashMap<UUID, LocalPositionFailure>()

        /**
         * The current area-control task per operation.
         */
        private val areaTasks = hashMapOf<java.util.UUID, AreaControlTask>()

        /**
         * Ledger of parent-to-child assignments. It asks whether tickets are live and children
         * belong to parents, and reports each change through onAssignment.
         */
        private val ledger = AssignmentLedger(::isLive, ::isChild, ::onAssignment)

        /**
         * Next tick at which weapon stations are recomputed.
         */
        private var nextStationCheck = 0L

        /**
         * Game tick on which parent agents last ran, so they tick once per game tick however many
         * NPCs tick.
         */
        private var parentTick = -1L

        val post = CoordinationPost()
        val seen = HashMap<UUID, SeenRecently>()
        val complete = HashMap<UUID, CommandOutcome>()
        var accepted = HashMap<UUID, ObjectiveKey>()

        /**
         * Bridge-owned commitment ledger for the infantry hold-fire gate:
         * squad → expiry of the provisional contact hold-fire, armed on the
         * unobstructed spot and cleared on live fire. Bridge state because the
         * engine's interruptibility mirror binds to [CombatPlanner.lastPosture],
         * which combat overwrites every squad-bound tick.
         */
        val holdShort = HashMap<UUID, Long>()

        /**
         * The plan whose steps the squad actually followed, and the tick each
         * lived until. Death and a world reload retire the live plan before
         * its outcome lands; the call it died on still teaches.
         */
        val retiring = HashMap<UUID, Pair<String, Long>>()

        /**
         * Cover corners that got an agent killed: every death logs one, because
         * `[death]` is the universal log group. A spot was dangerous — the
         * advance path must route and hold elsewhere, not as close as last time.
         */
        val avoided = HashMap<UUID, HashMap<IntArray, Long>>()

        // State that the fragments held only as constructor parameters (types as declared there).
        private val knownOrders = HashMap<UUID, Int>()
        /**
         * Strategy each squad had at its last layout, used to tell whether it changed since.
         */
        private val seenStrategies = HashMap<UUID, CombatStrategy>()
        /**
         * Regroup rally point per squad, chosen once per regroup.
         */
        private val rallies = HashMap<UUID, Point3>()
        /**
         * Tick each squad last took incoming fire.
         */
        private val lastHits = HashMap<UUID, Long>()
        /**
         * Tick the focus was last well above each squad.
         */
        private val lastAbove = HashMap<UUID, Long>()
        /**
         * Last hundred-tick bucket in which each following squad logged its bound.
         */
        private val followBeats = HashMap<UUID, Long>()
        /**
         * Position each member had when his duty allocation began. It is reset on new orders or
         * after a follow-order duty.
         */
        private val allocationOrigins = HashMap<UUID, Point3>()
        /**
         * Last front duty proposed per member, fed back into the next proposal.
         */
        private val formationDuties = HashMap<UUID, CombatDuty>()
        /**
         * The focus position each member's intent was planned against.
         */
        private val plannedContact = HashMap<UUID, Vec3?>()
        /**
         * Current duty rule per member, with the tick it was first chosen.
         */
        private val dutyRules = HashMap<UUID, HeldDuty>()
        /**
         * Tick each member last logged a close duty decision.
         */
        private val closeDuties = HashMap<UUID, Long>()
        /**
         * Per agent, the search steps weighed so far, grouped by node in the order met.
         */
        private val weighing = HashMap<AgentId, LinkedHashMap<String, List<String>>>()
        /**
         * Tick before which refresh only runs for a changed order.
         */
        private var nextObservation = 0L
        /**
         * Guard against re-entering refresh while one runs.
         */
        private var refreshing = false

        /**
         * Engage state is created on first use and dropped once the man leaves the desired agents.
         */
        private fun engageOf(npc: NpcEntity): EngageState =
            engageStates.getOrPut(npc.uuid) { EngageState(npc) }

        /**
         * Records which mandatory rule, if any, holds a man's plan, tracing
         * only the changes.
         */
        private fun traceRule(man: UUID, rule: MandatoryRule?, now: Long) {
            // Clearing logs a release only when a rule was held.
            if (rule == null) {
                suspendedBy.remove(man)?.let {
                    DecisionTrace.man(man, now, "rule", "${it.id} lets the plan go on")
                }
            } else if (suspendedBy.put(man, rule) !== rule) {
                // A different rule object is traced and logged. The same rule again stays quiet,
                // since rules are compared by identity.
                DecisionTrace.man(man, now, "rule", "${rule.id} suspends the plan")
                DebugFlags.log(LogGroup.ORDER, "[htn] actor={} event=rule_suspends rule={}", man, rule.id)
            }
        }

        /**
         * True while any of the man's action reports is a running engage unit.
         */
        fun engages(npc: NpcEntity): Boolean {
            val agent = agents[AgentId(AgentLevel.NPC, npc.uuid)]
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
            // A man already planned by a squad, crew or other root is left alone. Only men without
            // an agent, current engagers and lone roots are marked.
            if (agents.containsKey(AgentId(AgentLevel.NPC, npc.uuid)) && !engagers.containsKey(npc.uuid)
                && !loneRooted.contains(npc.uuid)
            ) {
                return
            }
            // The command id is kept across calls under the same order stamp. A new stamp mints a
            // name-based id from the man and the stamp, so the same man and stamp always give the
            // same id.
            val known = engagers[npc.uuid]
            val stamp = npc.currentSquad()?.orderStamp ?: 0
            engagers[npc.uuid] = Engager(
                level.gameTime + ENGAGER_TICKS,
                known?.takeIf { it.stamp == stamp }?.command
                    ?: UUID.nameUUIDFromBytes("engage:${npc.uuid}:$stamp".toByteArray(Charsets.UTF_8)),
                stamp,
            )
            // This asks for a refresh, which still waits out the ten-tick window unless the
            // squad's order changed.
            refresh(npc)
        }

        /**
         * Members never searched, and members whose search found a post, are not counted.
         */
        fun slotsWithoutSight(members: Collection<UUID>): Int =
            members.count { id -> slotSights[id]?.let { it.sighted == null } == true }

        /** Whether an attacking recon squad should stay hidden at its post. */
        private fun hiddenRecon(saved: Squad): Boolean {
            // Only attacking recon squads can hide. The assault counts as begun once the committed
            // operation has left deploy.
            if (saved.order == SquadOrder.ATTACK && SquadManager.get(level).isReconSquad(saved)) {
                val assault = operations.committedTo(saved.id)?.id?.let { assaultBegun.contains(it) } ?: false
                return ReconRules.keepsPost(company(saved), squadHoldsFire(saved), recon.discovered(saved), assault)
            }
            return false
        }

        fun reconStageOf(squad: UUID): ReconStage? = reconProgress[squad]?.stage

        fun stalks(squad: UUID): Boolean = stalking.contains(squad)

        /**
         * Advances the squad's recon progress and returns its stage with the point to hold,
         * or null when the squad is not on hidden recon.
         */
        private fun reconStage(saved: Squad, centre: Point3, now: Long): Pair<ReconStage, Point3>? {
            // A missing objective, or leaving hidden recon, clears all of the squad's recon
            // records.
            val objective = saved.objective?.center?.let(::point)
            if (objective == null || !hiddenRecon(saved)) {
                reconProgress.remove(saved.id)
                reconnoitring.remove(saved.id)
                stalking.remove(saved.id)
                return null
            }
            // Progress restarts under a new order stamp.
            val progress = reconProgress[saved.id]
                ?.takeIf { it.stamp == saved.orderStamp }
                ?: ReconProgress(saved.orderStamp).also { reconProgress[saved.id] = it }
            val before = progress.stage

            // The reach is set at most once, while staging.
            reconReach(saved, progress, objective)?.let { progress.reach = it }

            val operation = operations.committedTo(saved.id)
            // Mirrors whether the committed operation's intel wait has ended.
            progress.released = operation?.id?.let(intelReleased::contains) ?: false

            // The stage advances from the horizontal distance to the objective, whether the post
            // sees it, and whether the recon squad saw the enemy.
            val stage = progress.update(
                Math.hypot(centre.x - objective.x, centre.z - objective.z),
                now,
                centre,
                reconSees(saved, progress, objective, centre, now),
                recon.sawEnemy(saved),
            )
            // Reaching REPORTED files the intel report, holds the post and sets a fall-back point
            // on the line from the objective through the squad centre.
            if (stage != before) {
                DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=stage from={} to={}", saved.id, before, stage)
                if (stage == ReconStage.REPORTED) {
                    recon.report(saved)
                    progress.holdsPost = true
                    progress.reported(now)
                    progress.fallBack = ReconProgress.along(objective, centre, ReconProgress.FALL_BACK_DISTANCE)
                    val enemies = reportIntel(saved, objective, now)
                    progress.noteReport(enemies.size, progress.record(enemies))
                }
            }
            // Report new sightings from the post, or move closer when nothing is seen.
            progress.tally(enemiesAt(saved, objective, now), now)?.let { (fresh, total) ->
                if (total == 0 && progress.closer()) {
                    // With nothing seen and a closer ring allowed, the post moves in and the squad
                    // reports the new distance.
                    DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=closer post={}", saved.id, progress.postDistance)
                    SquadReports.movingCloser(level.server, saved, progress.postDistance.toInt())
                } else {
                    // Otherwise the fresh and total sightings are reported and noted on the
                    // progress.
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[recon] squad={} event=post_update new={} total={}",
                        saved.id, fresh, total,
                    )
                    SquadReports.postUpdate(level.server, saved, fresh, total)
                    progress.noteReport(total, fresh)
                }
            }
            // Every squad that gets this far reconnoitres. Stalking starts once it has passed
            // staging.
            reconnoitring.add(saved.id)
            if (stage == ReconStage.STAGING) stalking.remove(saved.id) else stalking.add(saved.id)
            return stage to progress.point(objective, centre)
        }

        /**
         * Measures the recon reach from the light and weather at the objective and the
         * squad's lowest rank. Done once, while the squad is still staging.
         */
        private fun reconReach(saved: Squad, progress: ReconProgress, objective: Point3): ReconReach? {
            // Measured only while staging and only once. The objective's chunk must be loaded.
            if (progress.reach != null || progress.stage != ReconStage.STAGING) return null
            val objectiveBlock = BlockPos.containing(objective.x, objective.y + 1.0, objective.z)
            if (!level.hasChunkAt(objectiveBlock)) return null
            // The lowest rank by ordinal among loaded members. With no loaded member there is no
            // reach yet, and the next layout tries again.
            val rank = saved.members
                .mapNotNull { (level.getEntity(it) as? NpcEntity)?.rank }
                .minByOrNull { it.ordinal }
                ?: return null
            // Light is read one block above the objective point.
            val light = level.getMaxLocalRawBrightness(objectiveBlock)
            val reach = ReconReach.of(light, Noticing.weatherAt(level, objectiveBlock), rank)
            DebugFlags.log(
                LogGroup.ORDER,
                "[recon] squad={} event=reach light={} rank={} start={} floor={} step={}",
                saved.id, light, rank, reach.start, reach.floor, reach.step,
            )
            return reach
        }

        /**
         * The median position of the members that are not stranded, or the snapshot's
         * centre when none or all of them are.
         */
        private fun reconCentre(view: TacticalSnapshot): net.minecraft.world.phys.Vec3 {
            val pulling = view.members.filterNot { it.stranded }
            // For example, with five members of whom two are stranded, the median of the other
            // three is used.
            return if (pulling.isNotEmpty() && pulling.size != view.members.size) {
                TacticalSnapshotCollector.medianCenter(pulling.map { it.position })
            } else {
                view.center
            }
        }

        /**
         * Whether the squad can see its own objective from its post. Outside the stalk
         * stage this is always true.
         */
        private fun reconSees(
            saved: Squad,
            progress: ReconProgress,
            objective: Point3,
            centre: Point3,
            now: Long,
        ): Boolean {
            if (progress.stage != ReconStage.STALK) return true
            // The first loaded member is handed to the post search.
            val men = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            // A new spot is searched only when the post ring differs from the one last searched.
            if (progress.spotRing != progress.postDistance) {
                val spot = ReconPostSearch.find(
                    level, objective, centre,
                    progress.minPostDistance..progress.postDistance,
                    men.firstOrNull(),
                )
                // The search result and its tick are recorded. A null spot means no post was found
                // on this ring.
                progress.searched(spot, now)
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] squad={} event=post_search ring={} from={} objective={} spot={}",
                    saved.id, progress.postDistance, centre, objective, spot,
                )
            }
            // Without a spot, or while the squad centre is still outside the post ring, the
            // objective counts as unseen.
            if (progress.spot == null || Math.hypot(centre.x - objective.x, centre.z - objective.z) > progress.postDistance) {
                return false
            }
            // Sight is judged from the eye of every loaded member; one is enough.
            return men.any { ReconPostSearch.sees(level, it.eyePosition, objective) }
        }

        /** Counts the enemies at the objective, files the intel report and returns them. */
        private fun reportIntel(saved: Squad, objective: Point3, now: Long): Set<UUID> {
            val enemies = enemiesAt(saved, objective, now)
            DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=report enemies={}", saved.id, enemies.size)
            SquadReports.intel(level.server, saved, enemies.size)
            return enemies
        }

        /**
         * Marks the operation as assaulting once a squad waiting with recon comes under
         * fire or has enemies within 48 blocks.
         */
        private fun noteAssault(saved: Squad, incoming: Boolean, centre: Vec3, enemies: List<Vec3>) {
            // Only attacking infantry waiting with recon, after the wait was released, can set off
            // the assault.
            if (intelWaits[saved.id] != IntelWait.WITH_RECON || !attackingInfantry(saved)) return
            val operation = operations.committedTo(saved.id) ?: return
            val engaged = incoming || enemies.any { Math.hypot(it.x - centre.x, it.z - centre.z) <= ASSAULT_RANGE }
            if (!engaged) return
            // The operation is marked and logged once.
            if (assaulting.add(operation.id)) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] operation={} event=assault squad={} incoming={}",
                    operation.id, saved.id, incoming,
                )
            }
        }

        /** The squad's current intel wait, or [IntelWait.NONE]. */
        fun intelWait(squad: UUID): IntelWait = intelWaits[squad] ?: IntelWait.NONE

        private fun awaitingIntel(saved: Squad, now: Long): Boolean {
            // Sets the squad's intel wait from its committed operation. It is WAITING while the
            // operation holds for recon and WITH_RECON once released. With no committed operation,
            // no active recon squad, or a squad that does not move on the objective, the wait is
            // removed.
            val manager = SquadManager.get(level)
            val operation = operations.committedTo(saved.id)
            val committed = operation?.members?.keys ?: emptySet()
            val recon = committed.mapNotNull { manager.get(it) }
                .filter { manager.isReconSquad(it) && it.order == SquadOrder.ATTACK && it.members.isNotEmpty() }
            // A squad moves on the objective when it is attacking infantry or an attacking drone
            // squad.
            val moves = attackingInfantry(saved) ||
                (saved.order == SquadOrder.ATTACK && manager.isDroneSquad(saved))
            if (operation != null && recon.isNotEmpty() && moves) {
                val waiting = operationWaits(operation, now)
                // The wait is announced once per operation, by the first squad to see it.
                if (waiting && intelAnnounced.add(operation.id)) {
                    SquadReports.awaitingIntel(level.server, saved)
                }
                intelWaits[saved.id] = if (waiting) IntelWait.WAITING else IntelWait.WITH_RECON
                return waiting
            }
            intelWaits.remove(saved.id)
            return false
        }

        /**
         * Whether an operation should still hold its assault while its recon squads gather intel.
         * Once an operation is released it stays released.
         */
        fun operationWaits(operation: OperationView, now: Long): Boolean {
            if (intelReleased.contains(operation.id)) return false
            val manager = SquadManager.get(level)
            val squads = operation.members.keys.mapNotNull { manager.get(it) }

            // Only attacking recon squads that still have members count.
            val recons = squads.filter {
                manager.isReconSquad(it) &&
                    it.order == SquadOrder.ATTACK && it.members.isNotEmpty()
            }
            // No active recon squads: nothing to wait for.
            if (recons.isEmpty()) return false

            // When the first recon squad reached its post under its current order.
            val atPost = recons.mapNotNull { recon ->
                reconProgress[recon.id]?.takeIf { it.stamp == recon.orderStamp }?.postFrom
            }.minOrNull()

            // Attacking infantry that is already in contact.
            val engaged = squads.filter { attackingInfantry(it) }.filter { infantryEngaged(it) }

            // The rule weighs ticks since the order, ticks since the first recon squad reached its
            // post, whether all recon stayed hidden, whether any has reported, and whether
            // infantry is engaged.
            val waits = ReconRules.awaitsIntel(
                sinceOrder = now - operation.issuedAt,
                sincePost = atPost?.let { now - it },
                reconHidden = recons.all { !recon.discovered(it) },
                reported = recons.any { reconProgress[it.id]?.takeIf { p -> p.stamp == it.orderStamp }?.reportsDone == true },
                engaged = engaged.isNotEmpty()
            )

            // Release is recorded once, and from then on the first check above short-circuits.
            if (!waits && intelReleased.add(operation.id)) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] operation={} event=intel_wait_end engaged={}",
                    operation.id, engaged.map { it.name }
                )
            }
            return waits
        }

        /**
         * Whether this squad has met the enemy: incoming fire in its snapshot, or fewer living members
         * than when it was first checked under its current order.
         */
        private fun infantryEngaged(squad: Squad): Boolean {
            // Incoming fire in the snapshot counts at once.
            if ((snapshots[squad.id]?.incoming?.isNotEmpty()) == true) return true
            val living = AttackStrength.count(squad, level).living
            // The first check under an order stamp records the living count and answers false.
            // Later checks compare against it, so eight living at first and seven later counts as
            // engaged.
            return (intelStrength[squad.id]?.takeIf { it.first == squad.orderStamp }
                ?.let { living < it.second })
                ?: run { intelStrength[squad.id] = squad.orderStamp to living; false }
        }

        /**
         * The point short of the squad's objective where it holds while recon works, at the recon
         * squads' largest staging distance (90 by default). Cached for the current order once settled.
         */
        private fun intelHoldPoint(saved: Squad, centre: Point3): Point3? {
            // A hold settled under the current order is reused.
            intelHolds[saved.id]?.takeIf { it.first == saved.orderStamp }?.let { return it.second }
            val you = saved.objective?.center?.let { point(it) } ?: return null
            val manager = SquadManager.get(level)
            val recons = (operations.committedTo(saved.id)?.members?.keys ?: emptySet<UUID>())
                .mapNotNull { manager.get(it) }
                .filter { manager.isReconSquad(it) }
            val progress = recons.mapNotNull { reconProgress[it.id]?.takeIf { p -> p.stamp == it.orderStamp } }
            // The widest staging distance among the recon squads' current progress, or 90 when
            // none has progress.
            val range = progress.maxOfOrNull { it.stagingDistance } ?: 90.0
            // The hold lies on the line from the objective toward the squad centre, at that range.
            val hold = ReconProgress.shortOf(you, centre, range)
            // Settled only once every recon squad has reported progress and none is still staging without a reach.
            if (progress.size == recons.size && progress.none { it.reach == null && it.stage == ReconStage.STAGING }) {
                // Until settled, the point is recomputed every layout as the squad centre moves.
                intelHolds[saved.id] = saved.orderStamp to hold
            }
            return hold
        }

        /**
         * Whether this attacking infantry squad has an intel hold point settled for its current order.
         */
        fun holdsShort(saved: Squad): Boolean {
            if (!attackingInfantry(saved)) return false
            return intelHolds[saved.id]?.takeIf { it.first == saved.orderStamp } != null
        }

        /**
         * An attacking squad that is neither recon, mortar nor drone.
         */
        private fun attackingInfantry(squad: Squad): Boolean {
            // Recon, mortar and drone squads are not infantry here.
            val manager = SquadManager.get(level)
            return squad.order == SquadOrder.ATTACK && !manager.isReconSquad(squad) &&
                    !manager.isMortarSquad(squad) && !manager.isDroneSquad(squad)
        }

        // Known contacts of the squad's faction within 48 blocks (horizontally) of the objective.
        private fun enemiesAt(saved: Squad, objective: Point3, now: Long): Set<UUID> =
            TeamAwareness.knownContacts(saved.faction, now).filterTo(HashSet()) { id ->
                level.getEntity(id)?.let { entity ->
                    Math.hypot(entity.x - objective.x, entity.z - objective.z) <= INTEL_RADIUS
                } ?: false
            }

        /** Whether [squad] is under the recon hold-fire rule. */
        fun squadHoldsFire(squad: Squad): Boolean {
            // The operation's assault counts whether it came from fire noticed while waiting or
            // from leaving deploy.
            return ReconRules.holdsFire(
                company(squad),
                squad.order == SquadOrder.ATTACK && recon.sawEnemy(squad),
                recon.discovered(squad),
                recon.reported(squad),
                // whether the operation the squad is committed to is assaulting
                operations.committedTo(squad.id)?.id?.let { assaulting.contains(it) || assaultBegun.contains(it) } ?: false,
            )
        }

        /**
         * Pulls back each squad whose recon was discovered, when the recon rules say it retreats.
         *
         * The squad is sent 80 blocks further away from the threat, or from its objective when no
         * threat position is known, along the line through the squad's centre.
         */
        private fun withdrawDiscovered() {
            if (recon.pending.isEmpty()) return
            val manager = SquadManager.get(level)
            // Every pending entry is consumed, including those skipped below.
            for ((squadId, target) in recon.pending.toList()) {
                recon.pending.remove(squadId)
                val squad = manager.get(squadId) ?: continue
                // The recon rules decide first. Squads already retreating or following are not
                // redirected.
                if (!ReconRules.retreats(company(squad), squad.order == SquadOrder.ATTACK, recon.sawEnemy(squad))) continue
                if (squad.order == SquadOrder.RETREAT || squad.order == SquadOrder.FOLLOW) continue
                val members = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                if (members.isEmpty()) continue
                // The squad's position is the plain average of its loaded members.
                val position = Point3(members.map { it.x }.average(), members.map { it.y }.average(), members.map { it.z }.average())
                // The threat position wins and the objective is the fallback. With neither, the
                // squad is skipped.
                val objective = target?.point()
                    ?: squad.objective?.center?.point()
                    ?: continue
                // For example, a squad 30 blocks from the threat gets a new objective 110 blocks
                // from it on the same line.
                val standOff = ReconProgress.along(objective, position, Math.hypot(position.x - objective.x, position.z - objective.z) + WITHDRAW_DISTANCE)
                // The squad withdraws first, then its objective is moved to the stand-off point at
                // the squad's own height.
                manager.withdraw(squadId, "recon_discovered")
                manager.setObjective(level, squadId, BlockPos.containing(standOff.x, position.y, standOff.z))
                DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=withdraw to={}", squadId, standOff)
                SquadReports.reconDiscovered(level.server, squad)
            }
        }

        /**
         * The company [squad] keeps in its operation: alone, with at least one squad that is not
         * recon, mortar or drone (infantry), or with such support squads only.
         */
        private fun company(squad: Squad): ReconRules.Company {
            val manager = SquadManager.get(level)
            val operation = operations.operationOf(squad.id)
            val committed = operation?.members?.keys.orEmpty()
            // Squads reinforcing the operation count as company too.
            val reinforcing = operation?.let { operations.reinforcing(it.id) }.orEmpty()
            val mates = (committed + reinforcing).filter { it != squad.id }.mapNotNull { manager.get(it) }
            // One infantry mate is enough for INFANTRY.
            return when {
                mates.isEmpty() -> ReconRules.Company.ALONE
                mates.any { !manager.isReconSquad(it) && !manager.isMortarSquad(it) && !manager.isDroneSquad(it) } -> ReconRules.Company.INFANTRY
                else -> ReconRules.Company.SUPPORT
            }
        }

        /** The binding that executes [EngageUnit] for [TacticalDomain.ENGAGE]. */
        private fun engageBinding(): List<ActionBinding<EngageUnit>> = listOf(
            ActionBinding(TacticalDomain.ENGAGE) { ticket, action -> engageExecution(ticket, action) },
        )

        /** The binding that executes a [GrenadeThrow] for [Grenades.ACTION]. */
        private fun grenadeBinding(): List<ActionBinding<GrenadeThrow>> = listOf(
            ActionBinding(Grenades.ACTION) { ticket, action -> grenadeExecution(ticket, action) },
        )

        /** The bindings for resupply: a [SupplyTrip] and an [AmmoWithdrawal]. */
        private fun supplyBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(Resupply.TRIP_ACTION) { ticket, action -> supplyTripExecution(ticket, action) },
            ActionBinding(Resupply.WITHDRAW_ACTION) { ticket, action -> ammoWithdrawalExecution(ticket, action) },
        )

        /** The bindings for treating wounds: a [Treatment] by a medic and a [SelfTreatment]. */
        private fun medicBinding(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(MedicalCare.ACTION) { ticket, action -> treatmentExecution(ticket, action) },
            ActionBinding(SelfCare.ACTION) { ticket, action -> selfTreatmentExecution(ticket, action) },
        )

        /** The binding that executes [CrewDuty] for [FireSupport.ACTION]. */
        private fun crewBinding(): List<ActionBinding<CrewDuty>> = listOf(
            ActionBinding(FireSupport.ACTION) { ticket, action -> crewExecution(ticket, action) },
        )

        /** The bindings for air support: [FlightDuty] and [GunDuty]. */
        private fun airBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(AirSupport.FLIGHT) { ticket, action -> flightExecution(ticket, action) },
            ActionBinding(AirSupport.TURRET) { ticket, action -> gunExecution(ticket, action) },
        )

        /**
         * The binding that executes a DriveDuty for TankSupport.DRIVE.
         */
        private fun tankBinding(): List<ActionBinding<DriveDuty>> = listOf(
            ActionBinding(TankSupport.DRIVE) { ticket, action -> driveExecution(ticket, action) },
        )

        /**
         * The binding that executes a StrikeDuty for DroneStrike.ACTION.
         */
        private fun droneBinding(): List<ActionBinding<StrikeDuty>> = listOf(
            ActionBinding(DroneStrike.ACTION) { ticket, action -> strikeExecution(ticket, action) },
        )

        /** The bindings for [Boarding] and [StationManning]. */
        private fun allotmentBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(TacticalDomain.BOARD) { ticket, action -> boardingExecution(ticket, action) },
            ActionBinding(TacticalDomain.MAN_STATIONS) { ticket, action -> stationManningExecution(ticket, action) },
        )

        /**
         * The bindings for the armour response ([ArmourUnit]) and the cover actions: [CoverMove],
         * [CoverCycle], [DigIn], [HoldHole] and [LeaveHole].
         */
        private fun coverBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(ArmourResponse.ACTION) { ticket, action -> armourExecution(ticket, action) },
            ActionBinding(TacticalDomain.COVER_MOVE) { ticket, action -> coverMoveExecution(ticket, action) },
            ActionBinding(TacticalDomain.COVER_CYCLE) { ticket, action -> coverCycleExecution(ticket, action) },
            ActionBinding(TacticalDomain.DIG) { ticket, action -> digInExecution(ticket, action) },
            ActionBinding(TacticalDomain.HOLD_HOLE) { ticket, action -> holdHoleExecution(ticket, action) },
            ActionBinding(TacticalDomain.LEAVE_HOLE) { ticket, action -> leaveHoleExecution(ticket, action) },
        )

        /**
         * Each agent is built once with the full action registry. Later calls return the existing
         * agent unchanged.
         */
        private fun ensure(id: AgentId): PlanningAgent = agents.getOrPut(id) {
            val factory = ActionRegistry(
                listOf(
                    ActionBinding(TacticalDomain.SECURE) { ticket: ExecutionTicket, task: AreaControlTask ->
                        executeSecure(ticket, task)
                    },
                    ActionBinding(TacticalDomain.CALL_OFF) { ticket: ExecutionTicket, callOff: CallOff ->
                        executeCallOff(ticket, callOff)
                    },
                    ActionBinding(DelegationAction.KEY) { ticket: ExecutionTicket, task: DelegationTask ->
                        executeDelegation(ticket, task)
                    },
                    ActionBinding(TacticalDomain.FIRE_PAUSE) { ticket: ExecutionTicket, pause: FirePause ->
                        executeFirePause(ticket, pause)
                    },
                ) + allotmentBindings() + coverBindings() + engageBinding() + grenadeBinding() + medicBinding() +
                    supplyBindings() + crewBinding() + airBindings() + tankBinding() + droneBinding() +
                    listOf(
                        ActionBinding(TacticalDomain.POSITION) { ticket: ExecutionTicket, intent: PositionIntent ->
                            executePosition(ticket, intent)
                        },
                    ),
            )
            // The agent plans in the domain of its own level. Its runtime shares the world's
            // leases and reports back through the runtime, planning and feedback callbacks.
            PlanningAgent(
                id,
                TacticalDomain.at(id.level),
                PlanRuntime(factory, leases) { event -> onRuntimeEvent(id, event) },
                { onPlanningEvent(id, it) },
                { feedback -> onFeedback(id, feedback) },
            )
        }

        /** The native action for a [PositionIntent]; it replaces the man's earlier one and keeps its overwatch post. */
        private fun executePosition(ticket: ExecutionTicket, intent: PositionIntent): ActionExecution {
            // The ticket must belong to the intent's own actor.
            require(ticket.owner.agent == intent.actor)
            // Failures are recorded against the parent's assigned goal, so a spread or roofed
            // retry shares the original anchor.
            val original = goals[intent.actor] ?: intent
            // A missing or non-NpcEntity actor makes this throw.
            val npc = requireNotNull(level.getEntity(intent.actor.id) as? NpcEntity)
            // Keep the overwatch post of the action being replaced.
            actions[intent.actor.id]?.overwatchPost?.let { heldPosts[intent.actor.id] = it }
            // The snapshot is re-read from combatView on each call. Exhausting the post search
            // records the failure, then traces and logs it with the heights involved.
            val action = NativePositionAction(
                intent, npc,
                snapshot = { npc.squadId?.let { combatView(it) } },
                exhausted = { failed, rejections, searched ->
                    recordFailure(failed, original, rejections)
                    val ground =
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(searched.x), Mth.floor(searched.z))
                    DecisionTrace.man(failed.actor.id, level.gameTime, "post_failed", "${failed.duty} rejected=$rejections")
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[htn] actor={} event=local_failure duty={} rejected={} anchorY={} searchedY={} groundY={} actorY={} distance={}",
                        failed.actor.id,
                        failed.duty,
                        rejections,
                        "%.0f".format(failed.anchor.y),
                        "%.0f".format(searched.y),
                        ground,
                        "%.0f".format(npc.y),
                        "%.0f".format(npc.position().distanceTo(searched)),
                    )
                },
                heldPost = heldPosts[intent.actor.id],
            )
            // The new action replaces the man's previous one in the table.
            actions[intent.actor.id] = action
            return action
        }

        /** The ticket must belong to the operation-level agent of the task's operation. */
        private fun executeSecure(ticket: ExecutionTicket, task: AreaControlTask): ActionExecution {
            require(ticket.owner.agent == AgentId(AgentLevel.OPERATION, task.operation))
            return AreaControlExecution(this, task)
        }

        private fun executeCallOff(ticket: ExecutionTicket, callOff: CallOff): ActionExecution {
            // The ticket must belong to the operation agent of the call-off's operation.
            require(ticket.owner.agent == AgentId(AgentLevel.OPERATION, callOff.operation))
            return CallOffExecution(this, callOff)
        }

        /** Ticket-scoped, so the owner check does not apply: the brief goes to whichever leader received it. */
        private fun executeDelegation(ticket: ExecutionTicket, task: DelegationTask): ActionExecution =
            DelegationAction(ticket, task, ledger)

        /** A missing or non-NpcEntity actor makes this throw rather than build an action. */
        private fun executeFirePause(ticket: ExecutionTicket, pause: FirePause): ActionExecution {
            require(ticket.owner.agent == pause.actor)
            return FirePauseExecution(requireNotNull(level.getEntity(pause.actor.id) as? NpcEntity), this, pause)
        }

        private fun strikeExecution(ticket: ExecutionTicket, duty: StrikeDuty): ActionExecution {
            // Builds the drone strike from the drone world; the actor must be a loaded NpcEntity.
            require(ticket.owner.agent == duty.actor)
            return drones.action(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        /** Publishes the squad's seat plan while the boarding runs; a squad with no man on foot, all
         *  aboard, drops out of planning but keeps its ride until its journey ends. */
        private fun boardingExecution(ticket: ExecutionTicket, boarding: Boarding): ActionExecution {
            // Only the squad agent of the boarding's squad may run it.
            require(ticket.owner.agent == AgentId(AgentLevel.SQUAD, boarding.squad))
            // A revision is only taken from a boarding of the same squad. Each publish stores the
            // seats as the squad's ride for its current stamp.
            return Allotment(
                boarding.seats,
                { (it as? Boarding)?.takeIf { next -> next.squad == boarding.squad }?.seats },
                { seatPlan -> board(boarding.squad, seatPlan) },
                { if (boarding.squad in snapshots) rides.remove(boarding.squad) },
            )
        }

        /** Publishes the team's station plan while the manning runs. */
        private fun stationManningExecution(ticket: ExecutionTicket, manning: StationManning): ActionExecution {
            // Only the team agent itself may man stations, and a revision must name the same team.
            require(ticket.owner.agent == manning.team)
            return Allotment(
                manning.plan.men,
                { (it as? StationManning)?.takeIf { next -> next.team == manning.team }?.plan?.men },
                { map -> stations[manning.team] = map },
                { stations.remove(manning.team) },
            )
        }

        /** One [ArmourState] per man, carried over between successive armour actions. */
        private fun armourExecution(ticket: ExecutionTicket, unit: ArmourUnit): ActionExecution {
            require(ticket.owner.agent == unit.actor)
            // coverActor first retires the man's position action, keeping its overwatch post.
            val npc = coverActor(unit.actor)
            return NativeArmour(unit, npc, armour.getOrPut(npc.uuid) { ArmourState() })
        }

        private fun coverMoveExecution(ticket: ExecutionTicket, move: CoverMove): ActionExecution {
            require(ticket.owner.agent == move.actor)
            val npc = coverActor(move.actor)
            // Re-read on every call: a known threat position wins, the incoming-fire point is the fallback.
            return NativeCoverMove(move, npc, coverOf(npc)) { npc.threatPos ?: npc.incomingFire.point(level.gameTime) }
        }

        /**
         * Like every cover action, this first retires the man's position action through
         * coverActor.
         */
        private fun coverCycleExecution(ticket: ExecutionTicket, cycle: CoverCycle): ActionExecution {
            require(ticket.owner.agent == cycle.actor)
            val npc = coverActor(cycle.actor)
            return NativeCoverCycle(cycle, npc, coverOf(npc))
        }

        private fun digInExecution(ticket: ExecutionTicket, dig: DigIn): ActionExecution {
            require(ticket.owner.agent == dig.actor)
            val npc = coverActor(dig.actor)
            return NativeDig(dig, npc, coverOf(npc))
        }

        private fun holdHoleExecution(ticket: ExecutionTicket, hold: HoldHole): ActionExecution {
            require(ticket.owner.agent == hold.actor)
            val npc = coverActor(hold.actor)
            return NativeHoldHole(npc, coverOf(npc))
        }

        private fun leaveHoleExecution(ticket: ExecutionTicket, leave: LeaveHole): ActionExecution {
            require(ticket.owner.agent == leave.actor)
            val npc = coverActor(leave.actor)
            return NativeLeaveHole(npc, coverOf(npc))
        }

        /** Logs and traces a failed action of [id]. */
        private fun onRuntimeEvent(id: AgentId, event: RuntimeEvent) {
            // Other statuses arrive too, but only FAILED is logged and traced.
            if (event.report.status == ExecutionStatus.FAILED) {
                // Failures are always logged; they are traced only while tracing is on.
                DebugFlags.log(LogGroup.ORDER, "[htn] actor={} event=action_failed reason={}", id.id, event.report.reason)
                if (DecisionTrace.on) traceAction(id, event.report.reason)
            }
        }

        private fun onPlanningEvent(id: AgentId, event: PlanningEvent) {
            // Search steps are only collected while tracing is on.
            if (DecisionTrace.on) tracePlanning(id, event)
        }

        /** Traces the search result, tells the observer and records a ready plan's choices. */
        private fun onFeedback(id: AgentId, feedback: PlanningFeedback) {
            // The steps weighed so far are flushed before the observer hears of the result.
            if (DecisionTrace.on) flushPlanning(id, feedback.result)
            NativeTactics.planResultObserver?.invoke(id.level)
            (feedback.result as? PlanningResult.Ready)?.let { recordChoice(id, it.plan) }
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] level={} actor={} event=plan_result result={}",
                id.level,
                id.id,
                feedback.result.javaClass.simpleName,
            )
        }

        /**
         * A missing reason traces as an empty string.
         */
        private fun traceAction(id: AgentId, reason: String?) = trace(id, "action_failed", reason ?: "")

        /** Notes one weighed step of [id]'s search under its node, for [flushPlanning]. */
        private fun tracePlanning(id: AgentId, event: PlanningEvent) {
            val steps = weighing.getOrPut(id) { LinkedHashMap() }
            // Each step reads the method, verdict and score explanation. A missing method prints
            // as a dash.
            steps[event.node] = steps[event.node].orEmpty() +
                "${event.method ?: "-"} ${event.verdict}${event.score?.let { " ${it.explain()}" } ?: ""}"
        }

        /** Traces the steps [id]'s finished search weighed, then its [result]; the next search starts afresh. */
        private fun flushPlanning(id: AgentId, result: PlanningResult) {
            // Removing the steps lets the next search start afresh.
            weighing.remove(id)?.forEach { (node, steps) -> trace(id, "weighed", "$node: ${steps.joinToString("; ")}") }
            trace(id, "planned", result.toString())
        }

        /**
         * The trace an agent writes to: an operation or squad its own, a team the squad whose mission
         * lists it, a man his squad; null for a lone man or a team in no mission.
         */
        private fun traceGroup(id: AgentId): UUID? = when (id.level) {
            AgentLevel.OPERATION, AgentLevel.SQUAD -> id.id
            AgentLevel.TEAM -> missions.entries.firstOrNull { (_, mission) -> mission.teams.any { it.agent == id } }?.key
            AgentLevel.NPC -> (level.getEntity(id.id) as? NpcEntity)?.squadId
        }

        /**
         * Records the squad's choices from the plan's first task node: the flank approach
         * (fourth path segment, kept only while the flank is open) and the combat strategy
         * (second path segment).
         */
        private fun recordManner(squad: UUID, plan: HtnPlan, now: Long) {
            // Node paths are split on slashes. A plan with no tasks changes nothing.
            val parts = plan.tasks.firstOrNull()?.node?.split('/') ?: return
            // An approach is only kept while the flank is open; otherwise the recorded one is
            // dropped.
            val approach = parts.getOrNull(3)?.let(SquadApproaches::of)?.takeIf { flankOpen(squad, now) }
            if (approach == null) {
                approaches.remove(squad)
            } else if (approaches.put(squad, approach) != approach) {
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=approach to={}", squad, approach)
            }
            // A path without a strategy segment leaves the strategy as it was.
            val strategy = parts.getOrNull(1)?.let(SquadManners::of) ?: return
            val old = strategies[squad]?.first
            if (old == strategy) return
            // Leaving regroup stamps the regroup end, which starts the regroup cooldown.
            if (old == CombatStrategy.REGROUP) {
                regroupEnds[squad] = now
            }
            // The strategy is stored with the current tick, which starts its lock-in.
            strategies[squad] = strategy to now
            // For the log, the score of every strategy allowed in the current situation.
            val scores = situations[squad]?.let { situation ->
                CombatStrategy.entries
                    .filter { it.rules.allowed(situation) }
                    .associate { it.name to it.rules.score(situation).explain() }
            }
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] squad={} event=strategy from={} to={} scores={} situation={}",
                squad, old, strategy, scores, situations[squad],
            )
            DecisionTrace.group(squad, now, "squad", "strategy", "$old -> $strategy, allowed and scored: $scores")
        }

        private fun facts(id: AgentId, now: Long): FactSnapshot {
            // Each level adds its own facts to an empty snapshot stamped with the current tick.
            val empty = FactSnapshot(id, now)
            return when (id.level) {
                AgentLevel.OPERATION -> operationFacts(empty)
                AgentLevel.SQUAD -> squadFacts(empty)
                AgentLevel.TEAM -> when {
                    // Team agents are told apart by roster: fire-support crews, then aircraft,
                    // then tanks, else a ground team.
                    fireSupport.roster.unit(id) != null -> fireSupport.teamFacts(empty)
                    air.roster.unit(id) != null -> air.teamFacts(empty)
                    tanks.roster.unit(id) != null -> tanks.teamFacts(empty)
                    else -> groundTeamFacts(empty)
                }
                AgentLevel.NPC -> npcFacts(empty)
            }
        }

        private fun groundTeamFacts(empty: FactSnapshot): FactSnapshot {
            val id = empty.owner
            // The squad whose mission lists this team. A team in no mission is never
            // cover-stalled.
            val squad = missions.entries.firstOrNull { (_, mission) -> mission.teams.any { it.agent == id } }?.key
            // A team gets its station plan as a fact only while one is due.
            val snapshot = stationsDue[id]?.let { empty.observe(TacticalFacts.STATIONS, it) } ?: empty
            return snapshot.observe(
                TacticalFacts.COVER_STALLED,
                squad?.let { coverStalled(it, empty.now) } ?: false,
            )
        }

        private fun operationFacts(empty: FactSnapshot): FactSnapshot {
            var result = empty
            val id = empty.owner.id
            val observed = areaObservedAt[id]
            if (observed != null) {
                // The area reading stays valid for 11 ticks after it was observed.
                result = result.observe(
                    TacticalFacts.AREA_SECURED,
                    areaClocks[id]?.completed ?: false,
                    observed,
                    expiresAt = observed + 11,
                )
            }
            // The attack phase, manoeuvre inputs and chosen manoeuvre are offered only once they
            // exist.
            attacks[id]?.let { result = result.observe(TacticalFacts.ATTACK_PHASE, it.phase) }
            manoeuvreInputs[id]?.let { result = result.observe(TacticalFacts.MANOEUVRE_INPUT, it) }
            operationManoeuvres[id]?.let { result = result.observe(TacticalFacts.MANOEUVRE, it) }
            return result
        }

        /**
         * What the squad plan reads: the situation, the held strategy and whether it is still
         * locked in, the flank and approach, the bound turn, the manoeuvre team, the rally, travel,
         * recon and the seats due. Records the squad lacks are left out.
         */
        private fun squadFacts(empty: FactSnapshot): FactSnapshot {
            val squad = empty.owner.id
            val now = empty.now
            // TRAVELLING is true only while the squad's journey was recorded under its current
            // order stamp.
            var result = empty
                .observe(TacticalFacts.FLANK_OPEN, flankOpen(squad, now))
                .observe(TacticalFacts.TRAVELLING, SquadManager.get(level).get(squad)?.let { journeys[squad] == it.orderStamp } == true)
                .observe(TacticalFacts.RECONNOITRING, squad in reconnoitring)
            situations[squad]?.let { result = result.observe(TacticalFacts.SITUATION, it) }
            strategies[squad]?.let { (strategy, since) ->
                // The held strategy is locked in for its first MINIMUM_TICKS.
                result = result.observe(TacticalFacts.MANNER, strategy)
                    .observe(TacticalFacts.MANNER_LOCK, now - since < SquadManners.MINIMUM_TICKS)
            }
            approaches[squad]?.let { result = result.observe(TacticalFacts.APPROACH, it) }
            boundTurns[squad]?.let { result = result.observe(TacticalFacts.BOUND_TURN, it.turn) }
            manoeuvreTeams[squad]?.let { result = result.observe(TacticalFacts.MANOEUVRE_TEAM, it) }
            rallies[squad]?.let { result = result.observe(TacticalFacts.RALLY, it) }
            seatsDue[squad]?.let { result = result.observe(TacticalFacts.SEATS, it) }
            return result
        }

        /**
         * Records the operation's manoeuvre from the plan's first task node (fourth path segment,
         * under an attack phase); a plan that chose none drops the recorded one.
         */
        private fun recordManoeuvre(operation: UUID, plan: HtnPlan, now: Long) {
            val manoeuvre = plan.tasks.firstOrNull()?.node?.split('/')?.getOrNull(3)?.let(OperationManoeuvres::of)
            if (manoeuvre == null) {
                operationManoeuvres.remove(operation)
            } else if (operationManoeuvres.put(operation, manoeuvre) != manoeuvre) {
                DebugFlags.log(
                    LogGroup.ORDER, "[htn] operation={} event=manoeuvre to={} input={}",
                    operation, manoeuvre, manoeuvreInputs[operation],
                )
                DecisionTrace.group(operation, now, "operation", "manoeuvre", "$manoeuvre on ${manoeuvreInputs[operation]}")
            }
        }

        private fun recordChoice(id: AgentId, plan: HtnPlan) {
            when (id.level) {
                AgentLevel.OPERATION -> recordManoeuvre(id.id, plan, level.gameTime)
                AgentLevel.SQUAD -> recordManner(id.id, plan, level.gameTime)
                else -> {}
            }
        }

        private fun forgetManoeuvre(operation: UUID) {
            manoeuvreInputs.remove(operation)
            manoeuvreGroups.remove(operation)
            operationManoeuvres.remove(operation)
        }

        private fun recordFailure(
            failed: PositionIntent,
            original: PositionIntent,
            rejections: Map<String, Int>,
        ) {
            // Failures are counted per anchor, so a new anchor starts over at one attempt.
            val failure = failures[failed.actor.id]
            val previous = failure?.takeIf { it.anchor == original.anchor }
            // A roofed intent's failure only marks the roof as failed and leaves the post failure
            // alone.
            if (failed.roofed) {
                roofFailures[failed.actor.id] = failed.anchor to level.gameTime
            } else if (failed.spread && previous != null) {
                // A spread retry on the same anchor only marks the spread as tried.
                failures[failed.actor.id] = previous.copy(failedAt = level.gameTime, spreadTried = true)
            } else {
                // For example, two failures at one anchor give two attempts. A following spread
                // retry there keeps two but marks the spread as tried.
                failures[failed.actor.id] = LocalPositionFailure(
                    original.anchor, level.gameTime, (previous?.attempts ?: 0) + 1,
                    rejections.toMap(), previous?.spreadTried ?: false,
                )
            }
        }

        private fun coverOf(npc: NpcEntity): CoverState = cover.getOrPut(npc.uuid) { CoverState() }

        /**
         * A roofed spot for a man shelled from no known sector and not dug in, avoiding the roof
         * that last failed him; null otherwise.
         */
        private fun roofFor(npc: NpcEntity, sector: FireSector?, digs: Int, now: Long): Point3? {
            if (!npc.isSuppressed || sector != null || digs > 0) return null
            return roofs.near(npc, now, roofFailures[npc.uuid]?.first)
        }

        /** Takes the actor's pending action, keeping its overwatch post, and resolves its body. */
        private fun coverActor(actor: AgentId): NpcEntity {
            // Removing the position action lets the cover action own the man.
            actions.remove(actor.id)?.overwatchPost?.let { heldPosts[actor.id] = it }
            return requireNotNull(level.getEntity(actor.id) as? NpcEntity)
        }

        private fun coverFacts(facts: FactSnapshot, npc: NpcEntity?, now: Long): FactSnapshot {
            // Without a body, the man is neither under fire, dug in nor crowded.
            if (npc == null) {
                return facts.observe(TacticalFacts.UNDER_FIRE, false).observe(TacticalFacts.DIGS, 0)
                    .observe(TacticalFacts.CROWDED, false)
            }
            val underFire = npc.isSuppressed
            // A fire sector is only taken while suppressed and with a known threat position.
            val sector = npc.threatPos?.takeIf { underFire }?.let { coverOf(npc).fireSector(it) }
            val state = cover[npc.uuid]
            val digs = state?.digs ?: 0
            var result = facts
                .observe(TacticalFacts.UNDER_FIRE, underFire)
                .observe(TacticalFacts.DIGS, digs)
                .observe(TacticalFacts.COVER_CYCLES, state?.cycles ?: 0)
                .observe(TacticalFacts.SHELTERED, state?.sheltered(npc, sector) ?: false)
                .observe(TacticalFacts.CROWDED, crowded(npc, now))
            if (sector != null) result = result.observe(TacticalFacts.FIRE_SECTOR, sector)
            // A roof is offered only to a suppressed man with no known sector who has not dug.
            roofFor(npc, sector, digs, now)?.let { result = result.observe(TacticalFacts.ROOF, it) }
            state?.failure?.let {
                // A cover failure remains a fact for 200 ticks after it happened.
                result = result.observe(TacticalFacts.COVER_FAILURE, it, it.failedAt, expiresAt = it.failedAt + 200)
            }
            if (state?.failure != null && underFire || digs != 0) {
                val level = npc.level() as ServerLevel
                result = result
                    .observe(TacticalFacts.ENGAGED, engaged(npc, now))
                    .observe(
                        TacticalFacts.DIG_POSSIBLE,
                        CoverMechanics.canDigIn(npc, level, npc.blockPosition()),
                    )
                // Dug-in men also learn whether they lost health since digging and whether their
                // health is at least a quarter of the maximum.
                if (digs > 0) {
                    result = result
                        .observe(TacticalFacts.HIT_IN_HOLE, npc.health < state!!.healthAtDig)
                        .observe(TacticalFacts.HEALED, npc.health >= npc.maxHealth * 0.25f)
                }
            }
            return result
        }

        /** Cached for ten ticks; while already crowded the reach grows by half a block. */
        private fun crowded(npc: NpcEntity, now: Long): Boolean {
            // A recent answer is reused within the check interval.
            crowding[npc.uuid]?.let { older -> if (now - older.first < CROWDING_CHECK_TICKS) return older.second }
            val previous = crowding[npc.uuid]?.second ?: false
            // For example, a spacing of 3 becomes 3.5 while the man is already crowded, so he must
            // move further out to be released.
            val spacing = spacing(npc) + if (previous) CROWDING_RELEASE else 0.0
            // Medics and mounted men are never crowded.
            val crowded = npc.npcClass != NpcClass.MEDIC && npc.vehicle == null && npc.level().let { level ->
                val origin = npc.position()
                val maximum = spacing * spacing
                // Any other living, unmounted, non-medic squad member not hostile to him within
                // the spacing makes him crowded.
                NpcRegistry.all(level as ServerLevel).any {
                    it !== npc && it.position().distanceToSqr(origin) <= maximum && spacedFrom(npc, it)
                }
            }
            // The answer and its tick are stored for the next check.
            crowding[npc.uuid] = now to crowded
            return crowded
        }

        fun spacing(npc: NpcEntity): Double {
            val origin = npc.y
            // The height of an overwatch slot is passed along with the man's own, so his spacing
            // depends on his post.
            val slot = actions[npc.uuid]?.assignment?.takeIf { it.job == TacticalJob.OVERWATCH }?.anchor?.y
            return FiringSpots.spacing(origin, slot)
        }

        private fun spacedFrom(npc: NpcEntity, other: NpcEntity): Boolean =
            other.isAlive && other.vehicle == null && other.npcClass != NpcClass.MEDIC &&
                other.squadId != null && !SquadTeams.isHostile(npc, other)

        private fun engaged(npc: NpcEntity, now: Long): Boolean {
            // A live target counts. While incoming fire is pending, he must also see it within 128
            // blocks.
            return npc.target?.takeIf { it.isAlive }?.let { if (npc.incomingFire.pending(now)) DetectionSightline.canSeeWithin(npc, it, 128.0) else true } == true
        }

        /** Whether feet at [feet] hide [npc] from the armour he faces; without armour state every spot does. */
        fun armourSafe(npc: NpcEntity, feet: Vec3): Boolean = armour[npc.uuid]?.hidden(npc, feet) ?: true

        private fun armourFacts(facts: FactSnapshot, npc: NpcEntity?): FactSnapshot {
            // Only planned ground men get armour facts.
            if (npc == null || !planned(npc)) return facts
            val state = armour.getOrPut(npc.uuid) { ArmourState() }
            val snapshot = npc.squadId?.let(::combatView)
            return state.observe(facts, npc, snapshot)
        }

        private fun npcFacts(empty: FactSnapshot): FactSnapshot {
            val id = empty.owner
            val now = empty.now
            val npc = level.getEntity(id.id) as? NpcEntity
            val action = actions[id.id]
            // Movability decides whether a mandatory rule is looked up; movable men have none.
            val movable = npc?.let(NativeTactics::movable) == true
            val suspension = npc?.takeIf { !movable }?.let(MandatoryRules::suspending)
            traceRule(id.id, suspension, now)
            // COVER and SUPPORT_FIRING expire 11 ticks later, one past the ten-tick refresh
            // window.
            var result = empty
                .observe(TacticalFacts.MOVABLE, movable)
                .observe(TacticalFacts.COVER, goals[id]?.let(::covering) ?: false, expiresAt = now + 11)
                .observe(TacticalFacts.ARRIVED, action?.reached() ?: false)
                .observe(TacticalFacts.AT_POST, action?.atPost() ?: false)
                .observe(TacticalFacts.LEGS_DONE, legs[id.id] ?: 0)
                .observe(TacticalFacts.SUPPORT_FIRING, supportFiring(id, now), expiresAt = now + 11)
            // Post and roof failures remain facts for 200 ticks after they happened.
            failures[id.id]?.let {
                result = result.observe(TacticalFacts.POST_FAILURE, it, it.failedAt, expiresAt = it.failedAt + 200)
            }
            roofFailures[id.id]?.let { (roof, at) ->
                result = result.observe(TacticalFacts.ROOF_FAILURE, roof, at, expiresAt = at + 200)
            }
            // Cover and armour facts come next, then, for a man with a body, the engage, care,
            // support and drone facts.
            result = coverFacts(result, npc, now)
            result = armourFacts(result, npc)
            return npc?.let { manFacts(result, id, it, now) } ?: result
        }

        private fun manFacts(facts: FactSnapshot, id: AgentId, npc: NpcEntity, now: Long): FactSnapshot {
            // Engage facts are built first, then grenade, medic, self-care and supply facts in
            // turn.
            var result = EngageFacts.observe(facts, npc, engageOf(npc), engageBands.getOrPut(npc.uuid) { EngageBands() }, now)
            result = grenades.observe(result, npc, now)
            result = medics.observe(result, npc, now)
            result = selfCare.observe(result, npc, now)
            result = supplies.observe(result, npc, now)
            // Support facts are only added for men on the matching roster.
            if (fireSupport.roster.unitOf(npc.uuid) != null) {
                result = fireSupport.manFacts(result, npc)
            }
            if (air.roster.unitOf(npc.uuid) != null) {
                result = air.manFacts(result, npc)
            }
            if (tanks.roster.unitOf(npc.uuid) != null) {
                result = tanks.manFacts(result, npc)
            }
            // The last argument is false for squadless operators commanded alone.
            if (DroneWorld.operates(npc)) {
                result = drones.manFacts(result, npc, teamTarget(id, npc), npc.uuid !in loneOperators)
            }
            return result
        }

        fun heard(squad: UUID, at: Point3, now: Long, walk: Boolean) {
            alarms.getOrPut(squad) { SquadAlarms() }.heard(at, now, walk)
        }

        // Merges the contacts of allied squads in the same operation, keeping the latest report per contact.
        fun combatView(squad: UUID): TacticalSnapshot? {
            // Views merged earlier in this refresh are reused.
            sharedViews[squad]?.let { return it }
            val own = snapshots[squad] ?: return null
            // The operation the squad belongs to, else the one it is pending to join.
            val scope = operations.operationOf(squad)
                ?: operations.pending(squad)?.operation?.let { operations.operation(it) }
            // A squad missing from the manager gets its own snapshot, uncached.
            val faction = SquadManager.get(level).get(squad)?.faction ?: return own
            // Contacts from the own snapshot and from allied member snapshots are pooled, and each
            // contact keeps its latest report. For example, a contact seen at tick 100 by this
            // squad and at 140 by an ally appears as the ally's report.
            val contacts = (listOf(own) + (scope?.members?.keys ?: emptySet()).mapNotNull { id ->
                snapshots[id]?.takeIf {
                    SquadManager.get(level).get(id)?.let { saved -> Diplomacy.allied(faction, saved.faction) } ?: false
                }
            })
                .flatMap { it.contacts }
                .groupBy { it.id }
                .values
                .map { reports -> reports.maxBy { it.seenAt } }
            return own.copy(contacts = contacts).also { sharedViews[squad] = it }
        }

        // True when another ready allied member recently fired within 24 blocks of the intent's focus.
        private fun covering(intent: PositionIntent): Boolean {
            // No focus, no body or no squad means no cover.
            val focus = intent.focus?.native() ?: return false
            val npc = level.getEntity(intent.actor.id) as? NpcEntity ?: return false
            val own = npc.currentSquad() ?: return false
            val op = operations.operationOf(own.id)
            // Without an operation, only the man's own squad counts.
            val squads = (op?.members?.keys ?: setOf(own.id)).filter { id ->
                SquadManager.get(level).get(id)?.let { Diplomacy.allied(own.faction, it.faction) } ?: false
            }
            return squads.asSequence()
                .mapNotNull(snapshots::get)
                .flatMap { it.members.asSequence() }
                .any {
                    // The covering man must be ready, able to fire, and have fired recently near
                    // the focus.
                    it.id != npc.uuid && it.ready && it.canFire && it.recentFire &&
                        it.recentFireAt?.distanceTo(focus)?.let { distance -> distance <= 24.0 } == true
                }
        }

        fun refresh(reference: NpcEntity) {
            // A call made while a refresh runs, for instance from a command callback, returns at
            // once.
            if (refreshing) return
            val now = level.gameTime
            val squad = reference.currentSquad()
            // Between observations only a changed order of the reference's squad forces a refresh.
            if (now < nextObservation && (squad == null || knownOrders[squad.id] == squad.orderStamp)) return
            refreshing = true
            try {
                // The next unforced refresh comes ten ticks from now.
                nextObservation = now + 10L
                // Snapshots are rebuilt below, so merged views from before are stale.
                sharedViews.clear()
                val manager = SquadManager.get(level)
                // Targets whose death was not cancelled and that are dead or dying. The pending
                // map is emptied either way.
                val destroyedTargets = pendingDeaths.filterValues { !it.cancelled() && it.entity.isDeadOrDying }.keys.toSet()
                pendingDeaths.clear()
                // A squad is loaded when at least one living, unmounted ground-class member still
                // names it as his squad.
                val loaded = manager.all().mapNotNull { saved ->
                    val npcs = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                        .filter { it.isAlive && it.vehicle == null && it.npcClass in GROUND && it.squadId == saved.id }
                    npcs.takeIf { it.isNotEmpty() }?.let { saved to it }
                }
                val activeIds = loaded.mapTo(HashSet()) { it.first.id }
                // Support rosters are collected before any squad is read from them.
                fireSupport.roster.collect(now)
                air.roster.collect()
                tanks.roster.collect()
                // Records keyed to an order stamp are dropped once the squad's stamp changes or
                // the squad is gone.
                journeys.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                fought.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                contactStops.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                // Each squad's journey is judged before seats, since seating is only kept for
                // travelling squads.
                manager.all().forEach(::journey)
                // Seat records survive only for squads travelling under their current stamp.
                seatsDue.keys.retainAll(journeys.keys)
                seatChecks.keys.retainAll(journeys.keys)
                // Rides planned for another stamp are dropped.
                rides.entries.removeIf(::rideOutdated)
                // Travelling squads get their seating checked, throttled per squad.
                journeys.keys.mapNotNull(manager::get).forEach { seats(it, now) }
                // Weapon stations are rebuilt at most every 20 ticks.
                if (now >= nextStationCheck) {
                    nextStationCheck = now + 20L
                    weaponStations(manager)
                }
                // Squads with crews, aircraft or tanks but no grounded member. They are still
                // commanded.
                val supportOnly = (fireSupport.roster.squads() + air.roster.squads() + tanks.roster.squads())
                    .filter { it !in activeIds }.mapNotNull(manager::get)
                // Squads without grounded members lose their per-squad tactical state.
                snapshots.keys.filter { it !in activeIds }.forEach { id ->
                    snapshots.remove(id)
                    missions.remove(id)
                    situations.remove(id)
                    boundTurns.remove(id)
                    rallies.remove(id)
                    lastHits.remove(id)
                    closeContacts.remove(id)
                    retreatSmoke.forget(id)
                    crossings.forgetSquad(id)
                    grenades.forgetSquad(id)
                    recon.forget(id)
                    intelWaits.remove(id)
                    intelHolds.remove(id)
                    reconProgress.remove(id)
                    reconnoitring.remove(id)
                    stalking.remove(id)
                    lastAbove.remove(id)
                    alarms.remove(id)
                    regroupEnds.remove(id)
                    coverStalls.remove(id)
                    approaches.remove(id)
                    flankable.remove(id)
                    flankBlockedAt.remove(id)
                    strategies.remove(id)
                    seenStrategies.remove(id)
                    // Only a deleted squad forgets its handled order and leaves its operation. A
                    // squad merely without grounded men keeps both.
                    if (manager.get(id) == null) {
                        knownOrders.remove(id)
                        operations.detach(id)
                    }
                }
                // The snapshot is collected again when AttackStrength.update reports a change.
                loaded.forEach { (saved, npcs) ->
                    var view = TacticalSnapshotCollector.collect(saved, level, npcs, npcs.first())
                    if (AttackStrength.update(saved, level, view)) {
                        view = TacticalSnapshotCollector.collect(saved, level, npcs, npcs.first())
                    }
                    snapshots[saved.id] = view
                    // The snapshot is also stored on the squad's own tactics record.
                    saved.tactics.snapshot = view
                    // An attack on an entity that has just died completes and falls back to defending in place.
                    val goal = saved.command?.goal as? ObjectiveKey.Entity
                    // Only an active attack on an entity whose death was confirmed this refresh
                    // completes.
                    if (saved.order == SquadOrder.ATTACK && goal?.id in destroyedTargets && saved.commandOutcome == CommandOutcome.ACTIVE) {
                        ExperienceAwards.objective(level.server, saved)
                        manager.completeCommand(saved.id, "target_destroyed")
                        manager.setOrder(saved.id, SquadOrder.DEFEND)
                        manager.setObjective(level, saved.id, BlockPos.containing(view.center))
                    }
                }
                // Grounded squads come first, then support-only squads.
                val commanded = loaded.mapTo(ArrayList()) { it.first } + supportOnly
                // Only squads whose order stamp has not yet been handled go to the registry.
                val issued = commanded.filter { knownOrders[it.id] != it.orderStamp }
                // Squads with the same order that share a command id, or else a tactical
                // operation, form one batch. A squad with neither forms its own.
                issued.groupBy { saved -> (saved.command?.id ?: saved.tacticalOperation ?: saved.id) to (saved.order) }
                    .forEach { (key, commandGroup) ->
                        val saved = commandGroup.firstOrNull { it.id in activeIds } ?: commandGroup.first()
                        val view = snapshots[saved.id]
                        // A batch with no position at all is skipped. Its stamps stay unhandled,
                        // so it is tried again next refresh.
                        val center = view?.center ?: fireSupport.roster.center(saved.id) ?: air.roster.center(saved.id) ?: tanks.roster.center(saved.id) ?: return@forEach
                        // The tactical objective wins, then the objective, then the squad's home
                        // or centre.
                        val objective = saved.tacticalObjective ?: saved.objective ?: BlockPos.containing(view?.home ?: center)
                        // Attack batches enter within 80 blocks of the objective, and others
                        // within 32.
                        val effectiveRadius = if (saved.order == SquadOrder.ATTACK) 80.0 else 32.0
                        // Grounded squads take part as ground, and the rest as support.
                        val participants = commandGroup.map { member ->
                            SquadParticipant(
                                member.id,
                                member.owner,
                                member.faction.name,
                                level.dimension().location().toString(),
                                member.orderStamp.toLong(),
                                if (member.id in activeIds) ParticipantRole.GROUND else ParticipantRole.SUPPORT,
                            )
                        }
                        // The batch id is name-based on the group key and every member's id and
                        // stamp. The same group under the same stamps always gives the same id.
                        val identity = "$key:${commandGroup.joinToString { it.id.toString() + '@' + it.orderStamp }}"
                        // An active command for the same order keeps its goal; otherwise the objective block is the goal.
                        val goal = saved.command?.goal?.takeIf {
                            saved.commandOutcome == CommandOutcome.ACTIVE && saved.command?.order == saved.order.tactical()
                        }
                            ?: ObjectiveKey.Area(
                                saved.objectiveDimension?.location()?.toString() ?: level.dimension().location().toString(),
                                objective.x,
                                objective.y,
                                objective.z,
                            )
                        // The entry area is centred on the objective block with the order's
                        // radius.
                        val batch = CommandBatch(
                            UUID.nameUUIDFromBytes(identity.toByteArray()),
                            saved.owner,
                            saved.order.tactical(),
                            goal,
                            participants,
                            now,
                            EntryArea(objective.center.point(), effectiveRadius, 16.0),
                        )
                        // The registry's answer is only logged here.
                        val accepted = operations.command(batch)
                        DebugFlags.log(LogGroup.ORDER, "[htn] event=operation_command principal={} squads={} order={} objective={} result={}", saved.owner, participants.map { it.id }, saved.order, goal, accepted)
                        // Record the handled order stamp and drop the members' duties from the previous order.
                        commandGroup.forEach {
                            // Marking the stamp handled keeps the batch from being sent again.
                            knownOrders[it.id] = it.orderStamp
                            missions.remove(it.id)
                            it.members.forEach { member ->
                                allocationOrigins.remove(member)
                                formationDuties.remove(member)
                                plannedContact.remove(member)
                                dutyRules.remove(member)
                                closeDuties.remove(member)
                                slotSights.remove(member)
                            }
                        }
                    }
                // Squads pending to join an operation report their arrival on every refresh.
                loaded.forEach { (saved) ->
                    val pending = operations.pending(saved.id) ?: return@forEach
                    val view = snapshots.getValue(saved.id)
                    val operation = operations.operation(pending.operation)
                    val mission = operation?.takeIf { it.order != TacticalOrder.ATTACK }
                    // A non-attack mission counts as reached when the squad centre lies within its
                    // assigned area's radius.
                    val areaControlled = mission != null && SquadAreas.assigned(level, saved.id)?.let {
                        view.center.subtract(it.center).horizontalDistance() <= it.request.radius
                    } == true
                    // The front is the ready member nearest the operation's entry centre.
                    val front = if (operation == null) null else view.members.filter { it.ready }
                        .minByOrNull { it.position.point().horizontalDistanceSquared(operation.entry.center) }?.position
                    // The reported point is the mission's entry when the area is controlled, else
                    // the front, else the squad centre.
                    operations.arrive(
                        ArrivalReport(
                            saved.id,
                            saved.orderStamp.toLong(),
                            pending.operation,
                            now,
                            if (areaControlled) mission.entry.center else (front ?: view.center).point(),
                            !view.grenade,
                            view.members.any { it.ready },
                        ),
                        now,
                    )
                }
                // Arrivals may have changed operation scopes, so merged views are dropped again.
                sharedViews.clear()
                val roots = HashSet<AgentId>()
                val desiredAgents = HashSet<AgentId>()
                // Squads are planned per operation. A squad in none plans under its own id.
                commanded.groupBy { operations.operationOf(it.id)?.id ?: it.id }.forEach { (operation, members) ->
                    val ground = members.filter { it.id in activeIds }
                    // Only operations with grounded squads are weighed.
                    val measure = if (ground.isEmpty()) AttackMeasure.STEADY else measure(operation, now)
                    // A REVIEW standing puts both the layout and the mission into holding.
                    val holding = measure.standing == OperationStanding.REVIEW
                    // A called-off operation gives every squad an empty mission; otherwise grounded
                    // squads get their layout and support-only squads just their crews, aircraft and tanks.
                    val missions = if (measure.callOff != null) {
                        members.map { SquadMission(AgentId(AgentLevel.SQUAD, it.id), emptyList()) }
                    } else {
                        val grounded = if (ground.isEmpty()) emptyList() else layout(ground, now, holding)
                        grounded.map { mission ->
                            mission.copy(
                                support = fireSupport.roster.crews(mission.agent.id),
                                air = air.roster.aircraft(mission.agent.id),
                                tanks = tanks.roster.tanks(mission.agent.id),
                            )
                        } + members.filter { it.id !in activeIds }.map {
                            SquadMission(
                                AgentId(AgentLevel.SQUAD, it.id),
                                emptyList(),
                                fireSupport.roster.crews(it.id),
                                air.roster.aircraft(it.id),
                                tanks.roster.tanks(it.id),
                            )
                        }
                    }
                    // The operation agent is a root for this refresh.
                    val agent = AgentId(AgentLevel.OPERATION, operation)
                    roots.add(agent)
                    desiredAgents.add(agent)
                    // The tree of children is rebuilt every refresh: operation to squads, squad to
                    // teams and support units, team to men.
                    children[agent] = missions.mapTo(HashSet(), SquadMission::agent)
                    missions.forEach { mission ->
                        children[mission.agent] = mission.teams.mapTo(HashSet(), TeamMission::agent) +
                            mission.support.map { it.agent } + mission.air.map { it.agent } + mission.tanks.map { it.agent }
                        desiredAgents.add(mission.agent)
                        // Every wanted agent is created here, before the operation agent is
                        // commanded.
                        ensure(mission.agent)
                        mission.support.forEach { ensureCrew(it, desiredAgents) }
                        mission.air.forEach { ensureAircraft(it, desiredAgents) }
                        mission.tanks.forEach { ensureTank(it, desiredAgents) }
                        mission.teams.forEach { team ->
                            children[team.agent] = team.members.mapTo(HashSet(), PositionIntent::actor)
                            desiredAgents.add(team.agent)
                            ensure(team.agent)
                            team.members.forEach {
                                desiredAgents.add(it.actor)
                                ensure(it.actor)
                            }
                        }
                    }
                    // Squads that drive the area task: attacking, active and not pending. There
                    // are none when the operation is called off.
                    val engaging = if (measure.callOff != null) emptyList() else ground.filter {
                        it.order == SquadOrder.ATTACK && it.commandOutcome == CommandOutcome.ACTIVE &&
                            operations.pending(it.id) == null
                    }
                    // The first attacking squad's area goal, or its objective when it has no command.
                    val first = engaging.firstOrNull()
                    val objectiveKey = first?.command?.goal as? ObjectiveKey.Area
                        ?: first?.objective?.takeIf { first.command == null }?.let {
                            ObjectiveKey.Area(level.dimension().location().toString(), it.x, it.y, it.z)
                        }
                    // Only an area in this dimension gets an area-control task.
                    val secure = if (objectiveKey != null && objectiveKey.dimension == level.dimension().location().toString()) {
                        // The task aims at the objective block's centre and records each engaging
                        // squad's command token, which completion later checks.
                        val task = AreaControlTask(
                            operation,
                            Point3(objectiveKey.x + 0.5, objectiveKey.y.toDouble(), objectiveKey.z + 0.5),
                            engaging.associate { it.id to it.commandToken() },
                        )
                        // Observing the area feeds the clock that decides completion.
                        observeArea(task, engaging, now)
                        task
                    } else {
                        null
                    }
                    val roles = if (secure != null) {
                        // Attack roles exist only while there is an area task.
                        attackRoles(operation, secure, engaging, now, holding)
                    } else {
                        // Without an area task, the operation's attack memory is dropped.
                        attacks.remove(operation)
                        boundTraces.remove(operation)
                        AttackRoles.NONE
                    }
                    // The operation agent is commanded with the operation id as its command id and
                    // fresh operation facts.
                    ensure(agent).command(
                        operation,
                        TacticalDomain.OPERATION.call(
                            OperationMission(missions, secure, roles, measure.callOff, holding),
                        ),
                        facts(agent, now),
                    )
                }
                // Operation agents whose operation no longer has squads are cancelled, and every
                // per-operation record is dropped.
                agents.keys.filter { it.level == AgentLevel.OPERATION && it !in roots }.forEach {
                    agents.remove(it)?.cancel(now, "operation_membership_changed")
                    children.remove(it)
                    areaClocks.remove(it.id)
                    areaOccupied.remove(it.id)
                    attacks.remove(it.id)
                    sectors.remove(it.id)
                    arcStalls.remove(it.id)
                    forgetManoeuvre(it.id)
                    sectorTraces.remove(it.id)
                    flankTraces.remove(it.id)
                    boundTraces.remove(it.id)
                    sectorsHeld.remove(it.id)
                    frontRises.remove(it.id)
                    refusedRises.remove(it.id)
                    areaObservedAt.remove(it.id)
                    areaTraces.remove(it.id)
                    unverified.remove(it.id)
                    unverifiedSeen.remove(it.id)
                    areaTasks.remove(it.id)
                    intelReleased.remove(it.id)
                    assaulting.remove(it.id)
                    assaultBegun.remove(it.id)
                    operations.forget(it.id)
                }
                // Crews, aircraft and lone drone operators are commanded before lone roots and
                // engagers. A man already desired is not taken again as a lone root, and engagers
                // wanted elsewhere are dropped.
                commandCrews(now, desiredAgents)
                commandAircraft(now, desiredAgents)
                commandLoneOperators(now, desiredAgents)
                commandLoneRoots(now, desiredAgents)
                // Discovered recon squads are pulled back after all commands are out.
                withdrawDiscovered()
                commandEngagers(now, desiredAgents)
                // Every agent not desired in this refresh is cancelled and removed.
                agents.keys.filter { it !in desiredAgents }.forEach {
                    DebugFlags.log(LogGroup.ORDER, "[htn] actor={} level={} event=agent_dropped reason=actor_not_active", it.id, it.level)
                    agents.remove(it)?.cancel(now, "actor_not_active")
                }
                // Support worlds drop what no longer has an agent.
                fireSupport.sweep(desiredAgents)
                air.sweep()
                tanks.sweep()
                drones.sweep()
                children.keys.removeIf { it !in desiredAgents }
                // Per-actor records go once their actor is no longer a desired agent.
                failures.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                roofFailures.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                // Armour duties no longer wanted give their firing spot back.
                armour.entries.removeIf { releaseArmourIfGone(desiredAgents, it) }
                // Cover holds no longer wanted let the man leave his dug-in activity.
                cover.entries.removeIf { releaseCoverIfGone(desiredAgents, it) }
                // Per-man engage records go with their agent.
                engageStates.entries.removeIf { (id, _) -> desiredAgents.none { it.id == id } }
                engageBands.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                crowding.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                roofs.keep { id -> desiredAgents.any { it.id == id } }
                grenades.keep { id -> desiredAgents.any { it.id == id } }
                medics.keep { id -> desiredAgents.any { it.id == id } }
                selfCare.keep { id -> desiredAgents.any { it.id == id } }
                // Supply care is pruned by squad existence and by desired agents.
                supplies.keep({ manager.get(it) != null }, { id -> desiredAgents.any { it.id == id } })
                suspendedBy.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                allocationOrigins.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                formationDuties.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                plannedContact.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                arcing.removeIf { id -> desiredAgents.none { it.id == id } }
                offArc.removeIf { id -> desiredAgents.none { it.id == id } }
                // Squad-keyed records are dropped only for deleted squads.
                fireTeams.keys.removeIf { manager.get(it) == null }
                teamViews.keys.removeIf { manager.get(it) == null }
                manoeuvreTeams.keys.removeIf { manager.get(it) == null }
                knownOrders.keys.filter { manager.get(it) == null }.forEach {
                    knownOrders.remove(it)
                    operations.detach(it)
                }
                manoeuvres.keys.removeIf { manager.get(it) == null }
                // Revoked tickets are forgotten only after the whole pass.
                retiredAssignments.forEach(ledger::forget)
                retiredAssignments.clear()
            } finally {
                // The guard is reset even when the refresh throws.
                refreshing = false
            }
        }

        private fun commandEngagers(now: Long, desired: MutableSet<AgentId>) {
            // Engagers that are done are dropped before any are commanded.
            engagers.entries.removeIf { engagerDone(now, desired, it) }
            // Each remaining engager is desired and commanded with its stored id, which stays the
            // same while his stamp holds.
            for ((uuid, engager) in engagers) {
                val man = AgentId(AgentLevel.NPC, uuid)
                desired.add(man)
                // minted marks agents created by this call, for the trace.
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
            // Crews the roster gives for no squad. Squad crews come in through their squad's
            // mission.
            for (crew in fireSupport.roster.crews(squad = null)) {
                val minted = crew.agent !in agents
                ensureCrew(crew, desired)
                val squad = agents.getValue(crew.agent)
                // A name-based id from the crew agent, so each crew keeps one command id.
                val command = UUID.nameUUIDFromBytes("crew:${crew.agent.id}".toByteArray())
                val task = FireSupport.TEAM_TASK.call(crew)
                squad.command(command, task, facts(crew.agent, now))
                if (minted) {
                    DecisionTrace.man(
                        npc = crew.members.first().id,
                        tick = now,
                        event = "agent",
                        detail = "squadless_crew",
                    )
                }
            }
        }

        private fun ensureCrew(crew: SupportCrew, desired: MutableSet<AgentId>) {
            // A crew's gunners are its children, and each becomes a desired agent.
            children[crew.agent] = crew.members.toSet()
            desired.add(crew.agent)
            ensure(crew.agent)
            for (gunner in crew.members) {
                desired.add(gunner)
                ensure(gunner)
            }
        }

        private fun ensureAircraft(aircraft: Aircraft, desired: MutableSet<AgentId>) {
            // The pilot, if any, and the gunners form the aircraft's children.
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
            // Drone operators without a squad that are not yet desired.
            val lone = NpcRegistry.all(level)
                .filter { DroneWorld.operates(it) }
                .filter { it.currentSquad() == null }
                .filter { AgentId(AgentLevel.NPC, it.uuid) !in desired }
            // Operators no longer lone lose the flag.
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
            // Living, unmounted men not yet desired who are suppressed or dug in, or squadless
            // medics and supply carriers.
            val lone = NpcRegistry.all(level)
                .filter { it.isAlive && it.vehicle == null }
                .filter { AgentId(AgentLevel.NPC, it.uuid) !in desired }
                .filter { answersFireAlone(it) ||
                    (it.currentSquad() == null && (
                        it.npcClass == NpcClass.MEDIC || supplies.needsLoneRoot(it)))}
            // Rebuilt every refresh; engaging() reads it.
            loneRooted.clear()
            for (root in lone) {
                loneRooted.add(root.uuid)
                val man = AgentId(AgentLevel.NPC, root.uuid)
                desired.add(man)
                val minted = man !in agents
                // The care task is commanded under a name-based id per man.
                ensure(man).command(
                    UUID.nameUUIDFromBytes("care:${root.uuid}".toByteArray()),
                    TacticalDomain.CARE_TASK.call(EngageTask(man)),
                    facts(man, now),
                )
                if (minted) DecisionTrace.man(root.uuid, now, "agent", loneReason(root))
            }
        }

        /**
         * Follows the order of tests in commandLoneRoots, so the reason matches why the man was
         * taken.
         */
        private fun loneReason(root: NpcEntity): String = when {
            answersFireAlone(root) -> "under_fire_alone"
            root.npcClass == NpcClass.MEDIC -> "squadless_medic"
            else -> "squadless_supply"
        }

        /** Register a tank's team agent and its driver. */
        private fun ensureTank(tank: Tank, desired: MutableSet<AgentId>) {
            // The driver is a tank's only child.
            children[tank.agent] = setOf(tank.driver)
            desired.add(tank.agent)
            ensure(tank.agent)
            desired.add(tank.driver)
            ensure(tank.driver)
        }

        /**
         * The first team-level parent whose children include the man.
         */
        fun teamOf(man: AgentId): AgentId? =
            children.entries.firstOrNull { (team, crew) ->
                team.level == AgentLevel.TEAM && man in crew
            }?.key

        /**
         * The drone target shared by the man's team, or null outside a team.
         */
        private fun teamTarget(man: AgentId, npc: NpcEntity): LivingEntity? {
            val team = teamOf(man) ?: return null
            val crew = children[team] ?: return null
            return DroneWorld.teamTarget(
                npc,
                crew.mapNotNull { level.getEntity(it.id) as? NpcEntity },
            )
        }

        private fun commandAircraft(now: Long, desired: MutableSet<AgentId>) {
            // Aircraft the roster gives for no squad.
            for (aircraft in air.roster.aircraft(squad = null)) {
                val minted = aircraft.agent !in agents
                ensureAircraft(aircraft, desired)
                val commander = agents.getValue(aircraft.agent)
                // A name-based id from the aircraft agent, so each aircraft keeps one command id.
                val command = UUID.nameUUIDFromBytes("air:${aircraft.agent.id}".toByteArray())
                val task = AirSupport.TEAM_TASK.call(aircraft)
                commander.command(command, task, facts(aircraft.agent, now))
                if (minted) {
                    // The trace goes to the pilot, or to the first gunner without a pilot.
                    val launcher = aircraft.pilot ?: aircraft.gunners.first()
                    DecisionTrace.man(launcher.id, now, "agent", "squadless_aircraft")
                }
            }
        }

        // The id of the squad's issued command, or a token derived from its id and order stamp.
        private fun Squad.commandToken(): UUID =
            command?.id
                ?: UUID.nameUUIDFromBytes("${this.id}:${orderStamp}".toByteArray())

        private fun observeArea(task: AreaControlTask, squads: List<Squad>, now: Long) {
            // The task is stored for holdsArea and for crediting completion.
            areaTasks[task.operation] = task
            val point = task.objective.native()
            // Living, unmounted members of the engaging squads watch the area.
            val observers = squads
                .flatMap { saved ->
                    saved.members.mapNotNull { id -> level.getEntity(id) as? NpcEntity }
                }
                .filter { it.isAlive && it.vehicle == null }
            // Contacts seen in the last 200 ticks within the hold radius, each counted once.
            val contacts = squads
                .flatMap { squad ->
                    combatView(squad.id)?.contacts.orEmpty()
                }
                .filter { now - it.seenAt <= 200L && it.position.distanceTo(point) <= AREA_HOLD_RADIUS }
                .distinctBy { it.id }
            // Remembered contacts persist between refreshes per operation.
            val remembered = unverified.getOrPut(task.operation) { linkedMapOf() }
            val rememberedSince = unverifiedSeen.getOrPut(task.operation) { hashMapOf() }
            contacts.forEach { contact ->
                remembered[contact.id] = contact.position
                rememberedSince[contact.id] = now
            }
            // A remembered contact expires from its distance to the objective and its unseen
            // ticks.
            remembered.toMap().forEach { (id, position) ->
                val seen = now - rememberedSince.getOrPut(id) { now }
                if (UnverifiedContacts.expired(position.distanceTo(point), seen)) {
                    remembered.remove(id)
                    rememberedSince.remove(id)
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[htn] operation={} event=unverified_expired at={} distance={} unseen={}",
                        task.operation,
                        BlockPos.containing(position).toShortString(),
                        position.distanceTo(point).toInt(),
                        seen
                    )
                }
            }
            // Remembered positions with a current contact are not rechecked.
            val known = contacts.mapTo(hashSetOf(), TacticalContact::id)
            var discovered = false
            // Re-check up to two remembered positions that no current contact covers.
            for ((id, position) in remembered.toMap().entries.filter { it.key !in known }.take(2)) {
                // Positions in unloaded chunks are skipped.
                if (!level.hasChunkAt(BlockPos.containing(position))) continue
                // The witness is the first observer within 160 blocks who faces the spot and has a
                // clear line to a point 1.5 above it.
                val witness = observers.firstOrNull { npc ->
                    npc.position().distanceTo(position) <= 160.0 &&
                        Vision.inCone(npc.position(), npc.yHeadRot, position) &&
                        DetectionSightline.visible(level, npc.eyePosition, position.add(0.0, 1.5, 0.0), npc)
                } ?: continue
                // Pickable living entities within 4 blocks that the witness sees as enemies.
                val enemies = level.getEntitiesOfClass(
                    LivingEntity::class.java,
                    AABB(position, position).inflate(4.0)
                ) { it.isPickable && witnessed(witness, it) }
                // With nobody there, the remembered contact is verified gone.
                if (enemies.isEmpty()) {
                    remembered.remove(id)
                    rememberedSince.remove(id)
                    continue
                }
                discovered = true
                // Found enemies become fresh contacts of the witness's squad.
                enemies.forEach { observe(witness, it) }
            }
            // Observers within 24 blocks of the objective are present.
            val present = observers.count { it.position().distanceTo(point) <= 24.0 }
            // Half the engaging squads' members, rounded up, and at least one. Seven members need
            // four present.
            val required = maxOf(1, (squads.sumOf { it.members.size } + 1) / 2)
            val occupied = present >= required
            areaOccupied[task.operation] = occupied
            // An occupied area with no contacts is swept for hidden hostiles: up to 16 within 24
            // blocks, each checked by the first of the first four observers who can see it.
            if (occupied && contacts.isEmpty()) {
                val reference = observers.firstOrNull()
                if (reference != null) {
                    val candidates = level.getEntitiesOfClass(
                        LivingEntity::class.java,
                        AABB(point, point).inflate(24.0)
                    ) { enemy -> enemy.isPickable && hostileTo(reference, enemy) }
                    for (enemy in candidates.take(16)) {
                        val witness = observers.take(4).firstOrNull { npc ->
                            Vision.inCone(npc.position(), npc.yHeadRot, enemy.position()) &&
                                DetectionSightline.canSee(npc, enemy)
                        } ?: continue
                        observe(witness, enemy)
                        remembered[enemy.uuid] = enemy.position()
                        rememberedSince[enemy.uuid] = now
                        discovered = true
                    }
                }
            }
            // Sighted needs occupation plus one observer within 24 blocks who sees the objective
            // point.
            val sighted = occupied && observers.any { npc ->
                npc.position().distanceTo(point) <= 24.0 &&
                    Vision.inCone(npc.position(), npc.yHeadRot, point) &&
                    DetectionSightline.visible(level, npc.eyePosition, point.add(0.0, 1.5, 0.0), npc)
            }
            // All four corners 24 blocks out must be loaded for the area to count as swept.
            val loaded = listOf(-24, 24).all { dx ->
                listOf(-24, 24).all { dz -> level.hasChunkAt(BlockPos.containing(point.add(dx.toDouble(), 0.0, dz.toDouble()))) }
            }
            // Recent incoming fire or an evading man marks the area as threatened.
            val threatened = observers.any {
                it.incomingFire.recentPoint(now) != null || it.holds(com.ixrenex.squad.entity.NpcActivity.EVADE)
            }
            val clock = areaClocks.getOrPut(task.operation) { AreaControlClock() }
            // Clock inputs: occupied, sighted, swept when loaded with nothing remembered, and
            // threatened by contacts, discoveries or fire.
            clock.observe(now, occupied, sighted, loaded && remembered.isEmpty(), contacts.isNotEmpty() || discovered || threatened)
            areaObservedAt[task.operation] = now
            // The area line is built and logged only when the order log is on and the line
            // changed.
            if (DebugFlags.on(LogGroup.ORDER)) {
                val trace = "present=$present/$required sighted=$sighted unverified=${remembered.size} contacts=${contacts.size} discovered=$discovered fire=$threatened loaded=$loaded swept=${clock.swept} counting=${clock.heldTicks > 0}"
                if (areaTraces.put(task.operation, trace) != trace) {
                    DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=area_clock {} heldTicks={} nearestContact={} unverifiedAt={}", task.operation, trace, clock.heldTicks, contacts.minOfOrNull { it.position.distanceTo(point).toInt() }, remembered.values.take(3).map { BlockPos.containing(it).toShortString() })
                }
            }
        }

        /**
         * Assigns the attack roles of an operation's squads around the task objective, advancing
         * the operation's attack phase and bounding manoeuvring members toward closing posts.
         */
        private fun attackRoles(
            operation: java.util.UUID,
            task: AreaControlTask,
            squads: List<Squad>,
            now: Long,
            holding: Boolean,
        ): AttackRoles {
            // Progress is created on the operation's first layout with an area task.
            val progress = attacks.getOrPut(operation) { AttackProgress(now) }
            val objective = native(task.objective)
            // Contacts of the last 200 ticks, merged from each squad's combat view.
            val contacts = squads
                .flatMap { combatView(it.id)?.contacts ?: emptyList() }
                .filter { now - it.seenAt <= 200L }
                .distinctBy { it.id }
            val members = squads.flatMap { snapshots[it.id]?.members ?: emptyList() }
            val threats = contacts.filter { it.position.distanceTo(objective) <= AREA_THREAT_RADIUS }
            // Drain the squads' recorded shooters; only live ones near the objective count.
            val shooterIds = squads.flatMap { shooters.remove(it.id) ?: emptySet() }
            // Shooters must be alive and near the objective to count as firing on the attack.
            val firedOn = shooterIds.filterTo(HashSet()) { id ->
                val entity = level.getEntity(id) as? LivingEntity
                entity != null && entity.isAlive && entity.position().distanceTo(objective) <= SHOOTER_RADIUS
            }
            val nearContacts = contacts.filter { it.position.distanceTo(objective) <= AREA_HOLD_RADIUS }
            val contactPoints = nearContacts.associate { it.id to point(it.position) }
            // Defenders are tracked by progress from near contacts and from fire. An id counts
            // while a loaded living entity has it.
            val defenders = progress.defenders(now, contactPoints, firedOn) { id ->
                level.getEntity(id) as? LivingEntity != null
            }
            val before = progress.phase
            val contactsPresent = contacts.isNotEmpty()
            val incoming = squads.any { snapshots[it.id]?.incoming?.isNotEmpty() == true }
            val readyCount = members.count { it.ready }
            val areaHeld = areaOccupied[operation] == true
            val threatCount = threats.size
            // A missing record counts as open.
            val sectorsOpen = sectorsHeld[operation] != false
            val supportIds = operations.operation(operation)?.support?.keys ?: emptySet<java.util.UUID>()
            // Whether any support squad of the operation is still preparing fire.
            val supportPreparing = supportIds.any(fireSupport.preparing)
            // Progress updates the phase from these readings and returns them for the log.
            val inputs = progress.observe(now, contactsPresent, incoming, readyCount, defenders.size, areaHeld, threatCount, sectorsOpen, supportPreparing)
            // Once the attack leaves DEPLOY, the assault counts as begun for the recon rules. The
            // mark stays until the operation agent goes.
            if (progress.phase != AttackPhase.DEPLOY) assaultBegun.add(operation)
            if (progress.phase != before) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] operation={} event=attack_phase from={} to={} inputs={}",
                    operation, before, progress.phase, inputs)
                DecisionTrace.group(operation, level.gameTime, "operation", "attack_phase",
                    "$before -> ${progress.phase}, $inputs")
            }
            val occupying = progress.occupying
            // Bounds are only laid for a single-squad operation.
            val squad = squads.singleOrNull()
            // Manoeuvring squads advance in bounds; holding squads are the setters.
            val boundSquad = squad?.takeIf {
                !holding && strategies[it.id]?.first in setOf(
                    CombatStrategy.ADVANCE, CombatStrategy.GAIN_HEIGHT, CombatStrategy.BOUND_OVERWATCH,
                )
            }
            // Bounders are the squad's manoeuvring men who are not on an arc.
            val bounders = boundSquad?.let { (manoeuvres[it.id] ?: emptySet()) - arcing } ?: emptySet()
            val squadOf = squads
                .flatMap { squad1 -> (snapshots[squad1.id]?.members ?: emptyList()).map { it.id to squad1.id } }
                .toMap()
            val attackers = members.map {
                AttackMember(it.id, point(it.position), it.ready, it.role == NpcClass.SHOTGUNNER, squadOf[it.id])
            }
            // Known enemy positions are the threats and defenders, without duplicates.
            val known = (threats.map { point(it.position) } + defenders).distinct()
            // Members of cover-stalled squads.
            val stalled = squads.filter { coverStalled(it.id, now) }
                .flatMapTo(HashSet()) { squad1 -> (snapshots[squad1.id]?.members ?: emptyList()).map { it.id } }
            // Members of stalled squads lose their cover assignments.
            val roles = progress.roles(now, task.objective, members.filter { it.ready }.map { it.id }, attackers, known).let { set ->
                set.copy(covers = set.covers.filterNot { (id, cover) -> id in stalled && cover.isNotEmpty() })
            }
            // Logged once, when the attack starts occupying.
            if (progress.occupying && !occupying) DebugFlags.log(LogGroup.ORDER,
                "[htn] operation={} event=assault_occupy ready={} defenders={} movers={}",
                operation, inputs.readyShooters, defenders.size, roles.assault.size)
            // Closing posts for the bounders, from the attack progress.
            val bounds = progress.bounds(now, task.objective, bounders, attackers, known)
            // Bounds are logged with each bounder's distance to the nearest defender now and from
            // his post.
            if (boundTraces.put(operation, bounds) != bounds && bounds.isNotEmpty()) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] operation={} event=bound rangeToPost={}",
                    operation,
                    bounds.mapValues { (id, post) ->
                        val attacker = attackers.first { it.id == id }
                        "%.0f->%.0f".format(nearest(defenders, attacker.position), nearest(defenders, post.post))
                    })
            }
            // Bounds, when there are any, become the closing posts.
            return if (bounds.isEmpty()) roles
            else roles.copy(closing = bounds)
        }

        /** Squads on this operation's ground (or the squad with the operation's own
         * id when there is no ground) that are attacking, active and have no
         * pending operation change. */
        private fun attacking(operation: UUID): List<Squad> {
            val squads = SquadManager.get(level)
            val field = operations.operation(operation)
            // Without an operation the id is taken as a squad id.
            val family = field?.ground?.keys ?: setOf(operation)
            return family.mapNotNull(squads::get).filter {
                it.order == SquadOrder.ATTACK &&
                    it.commandOutcome == CommandOutcome.ACTIVE &&
                    operations.pending(it.id) == null
            }
        }

        /** Weighs the able members of the counted attacking squads against their
         * attack base. On WITHDRAW the result carries a call-off with the fall-back
         * point of every squad that has one. */
        private fun measure(operation: UUID, now: Long): AttackMeasure {
            val squads = attacking(operation)
            // Only squads without barracks, not remnants, and with a recorded
            // attack base are counted.
            val counted = squads.filter {
                it.barracks == null &&
                    !it.attackRemnant &&
                    it.attackBase != null
            }
            // With nothing counted there is nothing to weigh, so the standing is forgotten.
            if (counted.isEmpty()) {
                standings.remove(operation)
                return AttackMeasure.STEADY
            }
            // For example, bases 8 and 6 with 5 and 4 able men give 9 able against a base of 14.
            val base = counted.sumOf { it.attackBase!! }
            val able = counted.sumOf { AttackStrength.count(it, level).able }
            // CombatStrength turns able men against base into the operation's standing.
            val standing = CombatStrength.standing(able, base)
            if (standings.put(operation, standing) != standing) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=attack_standing standing={} able={} base={} tick={}",
                    operation,
                    standing,
                    able,
                    base,
                    now
                )
            }
            // Only WITHDRAW carries a call-off.
            if (standing != OperationStanding.WITHDRAW) return AttackMeasure(standing)
            val fallBacks = counted
                .mapNotNull { squad -> fallBack(squad)?.let { squad.id to it } }
                .toMap()
            // The call-off is partial when some attacking squads were not counted.
            return AttackMeasure(
                standing,
                CallOff(
                    operation = operation,
                    squads = counted.map { it.id },
                    able = able,
                    base = base,
                    partial = counted.size < squads.size,
                    fallBacks = fallBacks
                )
            )
        }

        /** The point a squad falls back to, judged from its tactical snapshot and
         * its first loaded member; null when either is missing or no retreat is
         * found. */
        private fun fallBack(squad: Squad): FallBack? {
            val report = snapshots[squad.id] ?: return null
            val commander = squad.members.firstNotNullOfOrNull { level.getEntity(it) as? NpcEntity }
                ?: return null
            val retreat = AttackStrength.fallBack(level, squad, commander, report)
            return FallBack(point(retreat.point), retreat.toSupply)
        }

        /** Carry out a call-off: each called-off squad that is still attacking
         * withdraws under `"attack_strength"`, moving to its fall-back point when it
         * has one. A partial call-off detaches those squads from the operation; a
         * full one also withdraws the support squads and cancels the operation. */
        fun carryOut(callOff: CallOff, now: Long): ActionUpdate {
            val squads = SquadManager.get(level)
            val operation = callOff.operation
            // Squads that have since left the attack are not recalled again.
            val off = attacking(operation).mapTo(HashSet()) { it.id }
            val recalled = callOff.squads.filter(off::contains).mapNotNull(squads::get)
            // None of the called-off squads is attacking any more.
            if (recalled.isEmpty()) {
                return ActionUpdate.Completed(listOf(ActionEvidence("attack_already_left", now)))
            }
            for (squad in recalled) {
                val fallBack = callOff.fallBacks[squad.id]
                // The squad withdraws first; its objective moves only when it has a fall-back
                // point.
                squads.withdraw(squad.id, "attack_strength")
                if (fallBack != null) {
                    squads.setObjective(
                        level,
                        squad.id,
                        BlockPos.containing(fallBack.point.x, fallBack.point.y, fallBack.point.z)
                    )
                }
                SquadReports.attackCalledOff(
                    level.server,
                    squad,
                    callOff.able,
                    callOff.base,
                    fallBack?.toSupply
                )
            }
            // The standing is forgotten so the next measure starts afresh.
            standings.remove(operation)
            if (callOff.partial) {
                // The rest still fight: only the recalled squads leave the operation.
                for (squad in recalled) operations.detach(squad.id)
            } else {
                // Support squads are only stood down while the operation is still active.
                val view = operations.operation(operation)
                if (view?.status == OperationStatus.ACTIVE) {
                    // The whole attack ends: support squads stand down as well, and
                    // the operation's tracking is dropped.
                    val objective = operations.operation(operation)?.entry?.center
                    for (id in operations.operation(operation)?.support?.keys.orEmpty()) {
                        squads.withdraw(id, "operation_losses")
                        squads.setObjective(level, id, supportFallBack(id, callOff, objective))
                    }
                    // The operation is cancelled, and its attack, sector and manoeuvre memory is
                    // dropped.
                    operations.finish(operation, OperationStatus.CANCELLED)
                    attacks.remove(operation)
                    sectors.remove(operation)
                    arcStalls.remove(operation)
                    forgetManoeuvre(operation)
                    sectorTraces.remove(operation)
                    flankTraces.remove(operation)
                    boundTraces.remove(operation)
                    sectorsHeld.remove(operation)
                    frontRises.remove(operation)
                    refusedRises.remove(operation)
                }
            }
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] operation={} event=attack_called_off squads={} partial={} able={} base={}",
                operation,
                recalled.size,
                callOff.partial,
                callOff.able,
                callOff.base
            )
            return ActionUpdate.Completed(listOf(ActionEvidence("attack_called_off", now)))
        }

        /** The position a support squad stands down on: the call-off fall-back
         * point nearest the squad's centre, unless that point lies closer to the
         * objective than the squad already stands; otherwise the centre itself.
         * Null when no member of the squad is loaded. */
        private fun supportFallBack(id: UUID, callOff: CallOff, objective: Point3?): BlockPos? {
            val squad = SquadManager.get(level).get(id) ?: return null
            val men = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            if (men.isEmpty()) return null
            // The squad's position is the plain average of its loaded members.
            val here = Point3(
                men.sumOf { it.x } / men.size,
                men.sumOf { it.y } / men.size,
                men.sumOf { it.z } / men.size
            )
            val flat = { a: Point3, b: Point3 -> Math.hypot(a.x - b.x, a.z - b.z) }
            // For example, a squad 30 blocks from the objective refuses a fall-back 20 blocks from
            // it and keeps its centre.
            val fallBack = callOff.fallBacks.values
                .map { it.point }
                .minByOrNull { flat(it, here) }
                // A point nearer the objective than the squad stands is not taken.
                ?.takeIf {
                    objective == null ||
                        flat(it, objective) >= flat(here, objective)
                }
                ?: here
            return BlockPos.containing(fallBack.x, fallBack.y, fallBack.z)
        }

        /**
         * Horizontal distance to the nearest point, or zero when there are none.
         */
        private fun nearest(points: List<Point3>, from: Point3): Double =
            points.minOfOrNull { point -> kotlin.math.hypot(point.x - from.x, point.z - from.z) } ?: 0.0

        private fun reinforcementEngaged(
            squad: UUID,
            contacts: List<TacticalContact>,
            members: List<TacticalMember>,
            now: Long
        ): Boolean {
            // Incoming fire stamps the march's last-fire tick.
            if (snapshots[squad]?.incoming?.isNotEmpty() == true) reinforcementFire[squad] = now
            val contactPoints = contacts.map { point(it.position) }
            val memberPoints = members.map { point(it.position) }
            val nearestContact = ReinforcementMarch.nearestContact(contactPoints, memberPoints)
            // A squad never fired on gives the largest possible tick count.
            val ticksSinceFire = reinforcementFire[squad]?.let { now - it } ?: Long.MAX_VALUE
            // The previous verdict is passed in with the nearest contact and the ticks since fire.
            val engaged = ReinforcementMarch.engaged(
                nearestContact,
                ticksSinceFire,
                reinforcementEngaged[squad] == true
            )
            // Only changes are logged.
            if (reinforcementEngaged.put(squad, engaged) != engaged) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] squad={} event=reinforcement_march engaged={} nearestContact={} ticksSinceFire={}",
                    squad, engaged, nearestContact?.let { "%.0f".format(it) }, ticksSinceFire)
            }
            return engaged
        }

        private fun reinforcementPoint(squad: UUID, from: Point3): Point3? {
            // Only squads pending to join an operation march to a point.
            val pending = operations.pending(squad) ?: return null
            // The point is cached per pending command, so a new command recomputes it.
            reinforcementPoints[squad]?.let { if (it.first == pending.command) return it.second }
            reinforcementPoints.remove(squad)
            val center = operations.operation(pending.operation)?.entry?.center ?: return null
            // The march point comes from the operation's entry and the squad's position. It can be
            // null, and then nothing is cached.
            val point = ReinforcementMarch.marchPoint(center, from) ?: return null
            reinforcementPoints[squad] = pending.command to point
            return point
        }

        fun reinforcementPoint(squad: UUID): Point3? =
            operations.pending(squad)?.let { pending ->
                reinforcementPoints[squad]?.takeIf { it.first == pending.command }?.second
            }

        /**
         * The attack goal point when every squad attacks: the area control task's objective,
         * else the first squad's objective. Null when any squad is not attacking or no point is known.
         */
        private fun attackObjective(operation: UUID, squads: List<Squad>): Point3? {
            if (squads.any { it.order != SquadOrder.ATTACK }) return null
            // The area task's objective wins over the first squad's objective.
            currentAreaTask(operation)?.objective?.let { return it }
            return squads.first().objective?.center?.let { point(it) }
        }

        /**
         * Approach bearing per member, taken from the sector of the member's group around the
         * operation's objective. Empty when there is no objective or a single squad has no
         * manoeuvre group.
         */
        private fun approachBearings(operation: UUID, squads: List<Squad>, contact: Boolean): Map<UUID, Double> {
            val objective = attackObjective(operation, squads)
            val single = squads.singleOrNull()
            if (objective == null || single == null) {
                // Split groups are only kept for a single squad with an objective.
                squads.forEach { manoeuvres.remove(it.id); flankable.remove(it.id) }
            }
            if (objective == null) return emptyMap()
            // A single squad flanks only with a manoeuvre group.
            val manoeuvre = if (single != null) manoeuvreGroup(single) else emptySet()
            if (single != null && manoeuvre.isEmpty()) return emptyMap()
            // Members of hidden recon squads take no sector.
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
            // Sectors are kept per operation, so earlier bearings and refusals carry over.
            val sectors = sectors.getOrPut(operation) { ApproachSectors() }
            // A single squad's non-manoeuvre group is passed to the sectors.
            val group = single?.let { SectorGroup(it.id, false) }
            val bearings = sectors.bearings(objective, centres, contact, group)
            // A manoeuvre is weighed only when bearings were given.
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
            // Each member takes the bearing of his group; members of groups without one are left
            // out.
            return members.mapNotNull { (sector, member) -> bearings[sector]?.let { member.id to it } }.toMap()
        }

        /**
         * Picks the fire team that manoeuvres for this squad, keeping the previous one while it
         * still exists, and returns its members when the squad may split; otherwise empty.
         */
        private fun manoeuvreGroup(squad: Squad): Set<UUID> {
            // Fire teams are computed at most once per tick.
            val teams = teamsOf(squad)
            val roles = snapshots.getValue(squad.id).members.associate { it.id to it.role }
            val kept = manoeuvreTeams[squad.id]
            // The previous team is kept while it still exists. Otherwise the pick is the team with
            // the lowest ranged-minus-melee count, then the most ranged, then by id. A team with
            // two ranged men and one melee man scores 1 and wins over three ranged men scoring 3.
            val team = if (kept != null && kept in teams) kept
            else teams.keys.minWithOrNull(
                compareBy<AgentId> { team ->
                    val e = teams.getValue(team).map { roles.getValue(it) }
                    e.count { it.ranged } - e.count { it.melee }
                }.thenByDescending { team ->
                    teams.getValue(team).count { roles.getValue(it).ranged }
                }.thenBy { it.toString() },
            )
            // The manoeuvring team's size against everyone else's.
            val moversSize = team?.let { teams[it]?.size } ?: 0
            val rest = teams.values.sumOf { it.size } - moversSize
            // A split needs two teams and at least three men on each side.
            val able = teams.size >= 2 && moversSize >= ApproachSectors.MIN_GROUP && rest >= ApproachSectors.MIN_GROUP
            // Flankable records whether a split is possible, even when it is not taken.
            if (able) flankable.add(squad.id) else flankable.remove(squad.id)
            // A split also needs a non-frontal approach and an open flank.
            val split = able && approaches[squad.id] != SquadApproach.FRONTAL &&
                flankOpen(squad.id, level.gameTime)
            if (split) {
                manoeuvreTeams[squad.id] = team!!
            } else {
                manoeuvreTeams.remove(squad.id)
            }
            // Without a split no one manoeuvres, and the record is emptied.
            val group = if (split) teams[team].orEmpty().toSet() else emptySet()
            manoeuvres[squad.id] = group
            return group
        }

        /** Fire teams of the squad, computed at most once per game tick. */
        private fun teamsOf(squad: Squad): Map<AgentId, List<UUID>> {
            // Teams computed earlier in this tick are reused.
            val now = level.gameTime
            teamViews[squad.id]?.let { if (it.first == now) return it.second }
            val view = snapshots.getValue(squad.id)
            val men = view.members.map { FireTeams.Man(it.id, it.role, point(it.position)) }
            val situation = situations[squad.id]
            // Steady: no manoeuvre group, no bound in progress, neither regrouping nor retreating.
            val steady = manoeuvres[squad.id].isNullOrEmpty() && squad.id !in boundTurns &&
                situation?.regrouping != true && situation?.retreating != true
            // The squad's allocator is created on first use and given the steady flag with the
            // men.
            val teams = fireTeams
                .getOrPut(squad.id) { FireTeams() }
                .assign(squad.id, men, squad.members.toSet(), steady)
            teamViews[squad.id] = now to teams
            return teams
        }

        /**
         * Moves the member's slot to a post with sight on the defenders. The choice is cached
         * per member and reused while it still answers the current slot; rear guards and
         * proposals without defenders are returned unchanged.
         */
        private fun withSight(
            operation: UUID,
            id: UUID,
            proposal: FrontProposal,
            defenders: List<Point3>,
            role: NpcClass,
        ): FrontProposal {
            // Rear guards and proposals without defenders keep their anchor.
            if (proposal.duty == CombatDuty.REAR_GUARD || defenders.isEmpty()) return proposal
            val now = level.gameTime
            val cached = slotSights[id]
            // The cached search is reused while it still answers the proposal's anchor.
            val sight =
                if (cached != null && cached.answers(proposal.anchor, now)) cached.sighted
                else
                    FireSlotSight
                        .choose(proposal.anchor, defenders, CombatPositionSafety.clearance(role)) { post, enemy ->
                            level.clip(
                                ClipContext(
                                    post.native(), enemy.native(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null as Entity?,
                                ),
                            ).type == HitResult.Type.MISS
                        }
                        ?.let { it.copy(post = groundAt(it.post)?.let { y -> Point3(it.post.x, y.y, it.post.z) } ?: it.post) }
                        .also {
                            // A fresh search is cached with its anchor and tick whether or not it
                            // found a post. A clear line means the clip from post to enemy hit no
                            // block.
                            slotSights[id] = SlotSight(proposal.anchor, it, now)
                            // A slot without sight is logged once per recomputation.
                            if (it == null && DebugFlags.on(LogGroup.ORDER)) {
                                val fallback = defenders.minByOrNull {
                                    java.lang.Math.hypot(it.x - proposal.anchor.x, it.z - proposal.anchor.z)
                                }
                                DebugFlags.log(
                                    LogGroup.ORDER,
                                    "[htn] operation={} event=slot_no_sight member={} slot={} ground={} clearance={} nearestDefender={}",
                                    operation, id, proposal.anchor, groundAt(proposal.anchor),
                                    CombatPositionSafety.clearance(role), fallback,
                                )
                            }
                        }
            // A found post becomes the anchor, its height snapped to standing ground where one is
            // found.
            return if (sight == null) proposal else proposal.copy(anchor = sight.post)
        }

        /** The standing ground in the point's column, found from the surface heightmap. */
        private fun groundAt(point: Point3): Vec3? {
                // The heightmap gives the column's top, and Terrain.feetAt turns it into standing
                // feet or null.
                val surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(point.x), Mth.floor(point.z))
                return Terrain.feetAt(level, Vec3(point.x, surface.toDouble(), point.z))
        }

        /**
         * The rise the fighting front should hold, or null.
         *
         * A chosen rise is kept for 100 ticks. A rise that a height man failed to reach is
         * refused (the last 8 refusals are remembered) and left out of later choices.
         */
        private fun frontRise(
            operation: UUID,
            fighting: Boolean,
            heightMen: List<TacticalMember>,
            proposals: Map<UUID, FrontProposal>,
            now: Long,
        ): Point3? {
            // Only height men with a proposal give posts.
            val posts = heightMen.mapNotNull { proposals[it.id]?.anchor }
            if (!fighting || posts.isEmpty()) return null
            val held = frontRises[operation]?.second
            val refused = refusedRises.getOrPut(operation) { ArrayList() }
            // A held rise at which any height man's latest failure is anchored is refused.
            if (held != null && heightMen.any { failures[it.id]?.anchor == held }) {
                refused.add(held.native())
                // The list keeps only the most recent refusals.
                if (refused.size > MAX_REFUSED_RISES) refused.removeAt(0)
                frontRises.remove(operation)
                DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=front_rise_refused rise={}", operation, held)
            }
            val stored = frontRises[operation]
            // A rise chosen within the reuse span is returned unchanged.
            stored?.takeIf { now - it.first < FRONT_RISE_TICKS }?.let { return it.second }
            // The search starts from the average of the height men's posts.
            val front = Vec3(posts.map { it.x }.average(), posts.map { it.y }.average(), posts.map { it.z }.average())
            // Refused rises are left out of the search.
            val point = FrontHeights.rise(level, front, refused)?.point()
            if (point != held) {
                DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=front_rise front={} rise={}", operation, front, point)
            }
            // A search that found nothing is also cached, as null, for the same span.
            frontRises[operation] = now to point
            return point
        }

        /**
         * The alarm spot these squads should go check, or null.
         *
         * Busy squads forget their alarms. A spot that a scout already covers (within 10 blocks,
         * or a death site it can confirm when no board walks there) is marked checked on every
         * board, and the next pending spot is returned instead.
         */
        private fun alarmToCheck(
            squads: List<Squad>,
            scouts: Set<UUID>,
            busy: Boolean,
            anchor: () -> Point3,
            now: Long,
        ): Point3? {
            // Squads without an alarm board contribute nothing.
            val boards = squads.mapNotNull { alarms[it.id] }
            // A busy layout clears every alarm rather than leaving it for later.
            if (busy) boards.forEach { it.forget() }
            if (busy || boards.isEmpty()) return null
            // Alarms are only checked while every squad is on a scouting order.
            if (squads.any { it.order.tactical() !in MemberDuties.SCOUTING_ORDERS }) return null
            val from = anchor()
            // Pending alarms within 64 blocks of the anchor.
            fun pending(): Point3? = boards.firstNotNullOfOrNull { it.pending(now, from, 64.0) }
            var spot = pending() ?: return null
            val alarm = spot
            // A scout covers the alarm when he is within 10 blocks of it, or, when no board walks
            // there, when he can confirm it as a death site.
            val checked = scouts.mapNotNull { id -> level.getEntity(id) as? NpcEntity }.firstOrNull { npc ->
                val here = npc.position().point()
                when {
                    here.horizontalDistanceSquared(alarm) <= 100.0 -> true
                    boards.none { it.walkTo(alarm) } -> DeathSites.canConfirm(npc, alarm.native())
                    else -> false
                }
            } ?: return spot
            // A covered alarm is checked off on every squad's board.
            boards.forEach { it.checked(alarm, now) }
            DebugFlags.log(
                LogGroup.HEARING,
                "[htn] squad={} event=alarm_checked spot={} by={}",
                squads.first().id, alarm, checked.uuid,
            )
            // After the covered spot is checked off, the next pending one, if any, is returned.
            spot = pending() ?: return null
            return spot
        }

        /**
         * Lays out the duties of every member across all squads of one operation
         * and stores the resulting mission of each squad.
         */
        private fun layout(
            squads: List<Squad>,
            now: Long,
            holding: Boolean,
        ): List<SquadMission> {
            // combatView is non-null here, since every laid-out squad has a snapshot.
            val seen =
                squads
                    .flatMap { combatView(it.id)!!.contacts }
                    .filter { now - it.seenAt <= 200L }
                    .distinctBy { it.id }
            // Members are sorted by id so proposals come out in a stable order.
            val tacticalMembers =
                squads
                    .flatMap { snapshots.getValue(it.id).members }
                    .sortedBy { it.id }
            // A single squad pending to join an operation is a reinforcement.
            val reinforcement = squads.singleOrNull()?.takeIf { operations.pending(it.id) != null }
            // a reinforcement on its way ignores contacts until it is engaged
            val marching =
                reinforcement != null &&
                    !reinforcementEngaged(reinforcement.id, seen, tacticalMembers, now)
            // A marching reinforcement plans as if it saw no contacts.
            val contacts = if (marching) emptyList() else seen
            // Non-reinforcements lose their march records.
            if (reinforcement == null) {
                for (squad in squads) {
                    reinforcementFire.remove(squad.id)
                    reinforcementEngaged.remove(squad.id)
                    reinforcementPoints.remove(squad.id)
                }
            }
            // The centre is the plain average of all members of these squads.
            val center =
                Vec3(
                    tacticalMembers.map { it.position.x }.average(),
                    tacticalMembers.map { it.position.y }.average(),
                    tacticalMembers.map { it.position.z }.average(),
                )
            // The focus is the highest-priority contact.
            val focus = contacts.maxByOrNull { it.priority }?.position
            // Operation-keyed records fall back to the first squad's id.
            val operation = operations.operationOf(squads.first().id)?.id ?: squads.first().id
            val remembered = unverified.getOrPut(operation) { LinkedHashMap() }
            val rememberedSeen = unverifiedSeen.getOrPut(operation) { HashMap() }
            // Remembered contacts are refreshed here as well as in observeArea.
            for (contact in contacts) {
                remembered[contact.id] = contact.position
                rememberedSeen[contact.id] = now
            }
            // The inspect anchor is computed only when asked: area task objective, first squad's
            // objective, or the centre.
            val inspectAnchor = {
                UnverifiedContacts.inspectAnchor(
                    currentAreaTask(operation)?.objective,
                    squads.first().objective?.let { point(Vec3.atBottomCenterOf(it)) },
                    point(center),
                )
            }
            // The objective of the first actively attacking squad, if any.
            val activeAttack =
                squads
                    .firstOrNull { it.order == SquadOrder.ATTACK && it.commandOutcome == CommandOutcome.ACTIVE }
                    ?.objective
                    ?.let { point(Vec3.atBottomCenterOf(it)) }
            // Each member's duty in the previous mission.
            val previousDuties =
                squads
                    .flatMap { missions[it.id]?.teams ?: emptyList() }
                    .flatMap { it.members }
                    .associate { it.actor.id to it.duty }
            // Men who searched last time keep priority as scouts.
            val existingScouts = previousDuties.filterValues { it == CombatDuty.SEARCH }.keys
            val attacking = squads.all { it.order == SquadOrder.ATTACK }
            // A focus or a march makes the squads busy, and busy squads neither check alarms nor
            // inspect.
            val busy = focus != null || marching
            // The alarm spot, if any, is one of the inspect inputs below.
            val alarm = alarmToCheck(squads, existingScouts, busy, inspectAnchor, now)
            // remembered contacts are only inspected while every squad attacks
            val inspect =
                UnverifiedContacts.inspectTarget(
                    busy,
                    inspectAnchor,
                    if (attacking) remembered.values.map(::point) else emptyList(),
                    alarm,
                    activeAttack,
                )?.native()
            // defending squads and patrols without a route keep their loaded height roles in place
            val keepsSentries =
                squads
                    .filter {
                        it.order == SquadOrder.DEFEND ||
                            (it.order == SquadOrder.PATROL && !snapshots.getValue(it.id).hasPatrolRoute)
                    }.mapTo(HashSet()) { it.id }
            // Scouts come from ready members who were not observing, leaving out the sentries of
            // defending or routeless patrolling squads.
            val scouts =
                UnverifiedContacts.scouts(
                    squads
                        .flatMap { squad ->
                            snapshots.getValue(squad.id).members
                                .filterNot { squad.id in keepsSentries && it.role in HEIGHT_ROLES && it.primaryAmmo }
                        }.filter { it.ready && previousDuties[it.id] != CombatDuty.OBSERVE }
                        .map { it.id to point(it.position) },
                    existingScouts,
                    inspect?.let(::point),
                )
            // Each actor carries his squad, his allocation origin and a placement reach.
            val actors =
                squads.flatMap { squad ->
                    snapshots.getValue(squad.id).members.map { tactical ->
                        // the origin is kept per member, except after a FOLLOW_ORDER duty
                        val intents = missions[squad.id]?.teams?.flatMap(TeamMission::members)
                        if (intents?.firstOrNull { it.actor.id == tactical.id }?.duty ==
                            CombatDuty.FOLLOW_ORDER
                        ) {
                            allocationOrigins.remove(tactical.id)
                        }
                        val origin =
                            allocationOrigins.getOrPut(tactical.id) {
                                point(tactical.position)
                            }
                        // The reach is eight beyond the larger of his role's clearance and assault
                        // distance; clearance 4 and assault distance 10 give 18.
                        FormationActor(
                            tactical.id,
                            squad.id,
                            origin,
                            CombatPositionSafety.clearance(tactical.role).let { clearance ->
                                maxOf(
                                    clearance + 8,
                                    tactical.role.assaultDistance + 8,
                                )
                            },
                        )
                    }
                }
            // Every contact position counts as an enemy for the proposals.
            val enemies = contacts.map { point(it.position) }
            val bearings = approachBearings(operation, squads, focus != null)
            val objective = attackObjective(operation, squads)
            // With bearings and an objective, men are placed by bearing. Otherwise everyone is
            // proposed around the focus.
            val proposals =
                if (bearings.isNotEmpty() && objective != null) {
                    // Defenders are the enemies OperationTactics counts as at the objective.
                    val defenders = enemies.filter { OperationTactics.atObjective(it, objective) }
                    // Men with a bearing are proposed per bearing, each front taking its share of
                    // the placed men; 2 of 6 is a third.
                    val (placed, unplaced) = actors.partition { it.id in bearings }
                    // each bearing's front takes its share of the placed men
                    placed
                        .groupBy { bearings.getValue(it.id) }
                        .flatMap { (bearing, sector) ->
                            OperationFront
                                .propose(
                                    sector,
                                    defenders,
                                    objective,
                                    formationDuties,
                                    FrontSector(bearing, sector.size.toDouble() / placed.size),
                                ).entries
                        }.associate { (id, front) ->
                            val member = tacticalMembers.first { it.id == id }
                            // Each bearing front's post is moved to a spot with sight on the
                            // defenders where one is found.
                            id to
                                withSight(
                                    operation,
                                    id,
                                    front,
                                    defenders,
                                    member.role,
                                )
                        } +
                        // men without a bearing are placed around the focus
                        OperationFront.propose(
                            unplaced,
                            enemies,
                            focus?.let(::point),
                            formationDuties,
                        )
                } else {
                    OperationFront.propose(
                        actors,
                        enemies,
                        focus?.let(::point),
                        formationDuties,
                    )
                }
            // The proposed duties are fed back into the next layout's proposals.
            for ((id, front) in proposals) formationDuties[id] = front.duty

            // A rise is sought only while every squad attacks and there is a focus, and only for
            // height men with primary ammo.
            val rise =
                frontRise(
                    operation,
                    attacking && focus != null,
                    tacticalMembers.filter {
                        it.role in HEIGHT_ROLES && it.primaryAmmo
                    },
                    proposals,
                    now,
                )
            val waypoints =
                if (bearings.isEmpty() || objective == null) {
                    emptyMap()
                } else {
                    // Arc waypoints are given only during the deploy phase.
                    val boundPhase = attacks[operation]?.phase ?: AttackPhase.DEPLOY
                    if (boundPhase != AttackPhase.DEPLOY) {
                        emptyMap()
                    } else {
                        // Men already bounding take no arc waypoint.
                        val bounders =
                            attacks[operation]?.bounders.orEmpty()
                        tacticalMembers
                            .filterNot { it.id in bounders }
                            .mapNotNull { tactical ->
                                val bearing = bearings[tactical.id] ?: return@mapNotNull null
                                // The arc runs at the proposed post's distance from the objective.
                                val post = proposals.getValue(tactical.id).anchor
                                val cornerface = post.x - objective.x
                                val cornerfaz = post.z - objective.z
                                // a man who missed his arc last tick gets some slack on it
                                val slack =
                                    if (tactical.id in offArc) ApproachSectors.ARC_RESUME_SLACK else 0.0
                                ApproachSectors
                                    .arcWaypoint(
                                        objective,
                                        point(tactical.position),
                                        bearing,
                                        // the arc runs at the distance of the proposed post
                                        hypot(cornerface, cornerfaz),
                                        slack,
                                    )?.let { tactical.id to it }
                            }.toMap()
                    }
                }
            // Men who were arcing before this layout still count as moving.
            val wasArcing =
                tacticalMembers
                    .filter { it.id in arcing }
                    .mapTo(HashSet()) { it.id }
            // Arcing is rewritten from this layout's waypoints.
            for (tactical in tacticalMembers) {
                if (tactical.id in waypoints) arcing.add(tactical.id) else arcing.remove(tactical.id)
            }
            // a man with a bearing but no waypoint this tick is off his arc
            for (tactical in tacticalMembers) {
                if (tactical.id !in waypoints && tactical.id in bearings) {
                    offArc.add(tactical.id)
                } else {
                    offArc.remove(tactical.id)
                }
            }
            // the sectors hold while no more than half of any bearing's ready men is still arcing
            val held =
                tacticalMembers
                    .filter { it.ready }
                    .groupBy { bearings[it.id] }
                    .values
                    .all { sector ->
                        sector.count { it.id in waypoints } * 2 <= sector.size
                    }
            // Four ready men on a bearing with two arcing still hold, but three arcing do not. Men
            // without a bearing form their own group, in which none is arcing.
            sectorsHeld[operation] = held
            // Stall records are kept only for men still arcing.
            arcStalls.getOrPut(operation) { ArcStall() }.retain(waypoints.keys)
            if (objective != null) {
                tacticalMembers
                    .filter { it.id in waypoints }
                    .forEach { tactical ->
                        val toGo =
                            ApproachSectors.toGo(
                                objective,
                                point(tactical.position),
                                bearings.getValue(tactical.id),
                            )
                        // Each arcing man's remaining distance is noted with his latest failure
                        // tick.
                        arcStalls.getOrPut(operation) { ArcStall() }.note(
                            tactical.id,
                            toGo,
                            failures[tactical.id]?.failedAt,
                            now,
                        )
                    }
                // A single squad blocks its own flank. Several squads instead refuse their stuck
                // sectors.
                if (squads.size == 1) {
                    noteBlockedFlank(squads.first().id, waypoints.keys, arcStalls.getValue(operation), now)
                } else {
                    refuseBlockedSectors(
                        operation,
                        squads,
                        waypoints.keys,
                        objective,
                        now,
                    )
                }
            }
            // logged whenever the number of flanking men changes
            val flanking = waypoints.size
            if (flankTraces.put(operation, flanking) != flanking && bearings.isNotEmpty()) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=flank_march flanking={} of={} held={}",
                    operation,
                    flanking,
                    tacticalMembers.size,
                    held,
                )
            }
            // Each squad's mission is built from the shared proposals.
            return squads.map { squad ->
                val current = snapshots.getValue(squad.id)
                // Hits and close contacts are stamped before the situation is built.
                if (current.incoming.isNotEmpty()) lastHits[squad.id] = now
                if (current.closeContact) closeContacts[squad.id] = now
                val retreating = squad.order == SquadOrder.RETREAT
                // a retreating squad counts as engaged only after a recent close contact
                val engaged =
                    if (retreating) {
                        closeContacts[squad.id]?.let { now - it <= RETREAT_CONTACT_TICKS } ?: false
                    } else {
                        focus != null
                    }
                // remembers when the focus was last well above the squad's centre
                if (focus == null) {
                    lastAbove.remove(squad.id)
                } else if (focus.y > current.center.y + 4) {
                    lastAbove[squad.id] = now
                }
                // An attacking squad keeps facing the enemy unless the operation holds. Barracks
                // squads keep facing it regardless.
                val stillFacing =
                    squad.order == SquadOrder.ATTACK && (!holding || squad.barracks != null)
                // The ledge flag needs a focus and a recent moment with the focus above.
                val ledgeAbove =
                    focus != null &&
                        (lastAbove[squad.id]?.let { now - it <= ENEMY_ABOVE_TICKS } ?: false)
                val incoming = current.incoming.isNotEmpty()
                // For example, 4 fighting of 8 members leaves 0.5.
                val remaining = current.fighting.size.toDouble() / maxOf(1, current.members.size)
                // Loss is measured against the peak strength: 6 members after a peak of 10 is a
                // loss of 0.4.
                val loss = 1.0 - squad.members.size.toDouble() / maxOf(1, maxOf(current.peakStrength, squad.members.size))
                val fighting = current.fighting.isNotEmpty()
                val barracks = squad.barracks != null
                val recentlyHit = lastHits[squad.id]?.let { now - it <= UNDER_FIRE_TICKS } ?: false
                // The squad's rounded fitness goes into the situation.
                val assessment = assess(squad, current, engaged, now)
                val situation =
                    CombatSituation(
                        engaged,
                        stillFacing,
                        ledgeAbove,
                        incoming,
                        remaining,
                        loss,
                        fighting,
                        barracks,
                        underFire = recentlyHit,
                        retreating = retreating,
                        assessment = assessment,
                    )
                val strategy = strategies[squad.id]?.first
                // put returns the previous value, so this is true when the strategy is unchanged
                // since the last layout or when there is none.
                val strategyKept = strategy == null || seenStrategies.put(squad.id, strategy) == strategy
                // Last mission's intents by member, for keeping posts.
                val oldIntents =
                    missions[squad.id]?.teams?.flatMap { it.members }?.associateBy { it.actor.id } ?: emptyMap()
                // A marching reinforcement on attack heads for its march point.
                val entry =
                    if (marching && squad.order == SquadOrder.ATTACK) {
                        reinforcementPoint(squad.id, point(current.center))
                    } else {
                        null
                    }
                val following = squad.order == SquadOrder.FOLLOW
                // The squad travels under its current stamp.
                val transit = journeys[squad.id] == squad.orderStamp
                // Whether the squad is crossing water now.
                val wet = crossings.crossing(squad, current.center, now)
                // Recon is paused while the squad crosses water.
                val reconnoitre = reconStage(squad, point(reconCentre(current)), now)?.takeIf { !wet }
                // This also sets the squad's intel wait state.
                val awaiting = awaitingIntel(squad, now)
                noteAssault(squad, current.incoming.isNotEmpty(), current.center, contacts.map { it.position })
                // The intel hold applies only while waiting, not under fire and not crossing
                // water; otherwise it is dropped.
                val intelHold =
                    if (awaiting && current.incoming.isEmpty() && !wet) {
                        intelHoldPoint(squad, point(current.center))
                    } else {
                        intelHolds.remove(squad.id)
                        null
                    }
                // past staging, every member turns wary towards the objective
                if (reconnoitre != null && reconnoitre.first != ReconStage.STAGING) {
                    val toward = squad.objective!!.center
                    for (tactical in current.members) {
                        (level.getEntity(tactical.id) as? NpcEntity)?.becomeWary(toward)
                    }
                }
                // Only a following squad has a leader to follow.
                val leader = if (following) level.getPlayerByUUID(squad.owner) else null
                // A zero follow heading counts as none.
                val heading = squad.followHeading.takeIf { it != Vec3.ZERO }?.let { it.x to it.z }
                val intents =
                    current.members.mapIndexed { index, member ->
                        val man =
                            if (!following && !retreating) {
                                null
                            } else {
                                level.getEntity(member.id) as? NpcEntity
                            }
                        // The leader's position, and each member's horizontal distance to it, feed
                        // the follow bound.
                        val leaderAt = leader?.position()?.let { point(it) }
                        val toLeader =
                            leaderAt?.let { hypot(member.position.x - it.x, member.position.z - it.z) } ?: 0.0
                        val waypoint = waypoints[member.id]
                        // An arc waypoint replaces the proposal with a move.
                        val proposal =
                            if (waypoint != null) {
                                FrontProposal(CombatDuty.MOVE, waypoint, null)
                            } else {
                                proposals.getValue(member.id)
                            }
                        val heldDuty = dutyRules[member.id]
                        // Decision order: reinforcement entry when not in transit, then recon,
                        // then intel hold, then the general duty choice.
                        val decision =
                            if (entry != null && !transit) {
                                DutyDecision(RuledDuty("reinforcement_entry", DutyChoice(CombatDuty.MOVE, entry)), null)
                            } else if (reconnoitre != null) {
                                val (stage, post) = reconnoitre
                                // Recon men observe while watching, or once reported and holding
                                // the post; otherwise they move to the post.
                                val reconDuty =
                                    if (stage == ReconStage.WATCH) {
                                        CombatDuty.OBSERVE
                                    } else if (stage == ReconStage.REPORTED &&
                                        reconProgress[squad.id]?.holdsPost == true
                                    ) {
                                        CombatDuty.OBSERVE
                                    } else {
                                        CombatDuty.MOVE
                                    }
                                DutyDecision(
                                    RuledDuty("recon_" + stage.name.lowercase(), DutyChoice(reconDuty, post)),
                                    null,
                                )
                            } else if (intelHold != null) {
                                DutyDecision(RuledDuty("intel_wait", DutyChoice(CombatDuty.MOVE, intelHold)), null)
                            } else {
                                MemberDuties.choose(
                                    DutyInputs(
                                        squad.order.tactical(),
                                        point(member.position),
                                        proposal,
                                        squad.objective?.center?.let(::point),
                                        inspect?.let(::point),
                                        engaged,
                                        squad.objectiveDimension?.let { it != level.dimension() } ?: false,
                                        member.id in scouts,
                                        member.role in HEIGHT_ROLES,
                                        member.primaryAmmo,
                                        current.hasPatrolRoute,
                                        actions[member.id]?.let {
                                            it.intent.duty == CombatDuty.MOVE && it.reached()
                                        } ?: false,
                                        oldIntents[member.id]?.duty == CombatDuty.FIRE &&
                                            dutyRules[member.id]?.rule != "sidearm_fire",
                                        if (squad.order == SquadOrder.PATROL) {
                                            SquadFormation.patrolRadius(squad.members.size)
                                        } else {
                                            SquadFormation.defendArrivalRadius(squad.members.size)
                                        },
                                        waypoint != null,
                                        oldIntents[member.id]?.let {
                                            it.duty == CombatDuty.OBSERVE &&
                                                it.anchor == squad.objective?.center?.let(::point)
                                        } ?: false,
                                        following,
                                        following && OperationTactics.followBound(index, now, toLeader),
                                        leaderAt?.let {
                                            FollowFormation.slot(
                                                it,
                                                heading,
                                                squad.members.indexOf(member.id),
                                                heading != null,
                                            )
                                        },
                                        leader?.vehicle != null || man?.holds(NpcActivity.VEHICLE) == true,
                                        transit,
                                        member.sidearmOnly,
                                        member.health,
                                        rise?.takeIf { member.role in HEIGHT_ROLES },
                                        man?.takeIf { retreating && movable(it) }?.let { m ->
                                            m.homeCenter()?.let { point(SquadAreas.rallySlot(m, it)) }
                                        },
                                    ),
                                    FIRE_POST_REACH,
                                    12.0,
                                    heldDuty,
                                    now,
                                )
                            }
                        // The ruled choice is stored with the tick its rule was first chosen.
                        val ruled = decision.ruled
                        // a rule that is kept keeps the time it was first chosen
                        dutyRules[member.id] =
                            HeldDuty(
                                ruled.rule,
                                ruled.choice,
                                heldDuty?.takeIf { it.rule == ruled.rule }?.since ?: now,
                            )
                        // The weighing text is only built when logged.
                        val weighed by lazy { decision.evaluation?.describe() ?: "hard" }
                        // A changed rule is logged and traced.
                        if (heldDuty?.rule != ruled.rule) {
                            DebugFlags.log(
                                LogGroup.ORDER,
                                "[htn] actor={} event=duty_rule rule={} duty={} options={}",
                                member.id,
                                ruled.rule,
                                ruled.choice.duty,
                                weighed,
                            )
                            DecisionTrace.man(
                                member.id,
                                now,
                                "duty",
                                "${ruled.choice.duty} <- ${ruled.rule} [$weighed]",
                            )
                        } else if (decision.evaluation?.close(DutyUtility.CLOSE_MARGIN) == true) {
                            // The close-decision log fires at most once per CLOSE_DUTY_LOG_TICKS
                            // for each member.
                            if (now - (closeDuties[member.id] ?: -4611686018427387904L) >= CLOSE_DUTY_LOG_TICKS) {
                                closeDuties[member.id] = now
                                DebugFlags.log(
                                    LogGroup.ORDER,
                                    "[htn] actor={} event=duty_close rule={} options={}",
                                    member.id,
                                    ruled.rule,
                                    weighed,
                                )
                            }
                        }
                        // The ruled duty and anchor become the wanted post.
                        val duty = ruled.choice.duty
                        val proposed = ruled.choice.anchor.native()
                        val before = oldIntents[member.id]
                        val bounding = following && duty == CombatDuty.MOVE
                        val fallingBack = retreating && duty == CombatDuty.MOVE
                        // Bounding followers and retreating movers need no cover. Retreating
                        // movers need no shelter either.
                        val requireCover =
                            PostRequirements.cover(duty, situation.incoming) && !bounding && !fallingBack
                        val requireShelter = PostRequirements.shelter(duty, situation.incoming) && !fallingBack
                        // settled while the strategy holds and the focus stays near the planned contact
                        val settled =
                            strategyKept &&
                                (if (focus != null) focus.distanceTo(plannedContact[member.id] ?: focus) else 0.0) < 8.0
                        // Moving men are judged differently when deciding whether to keep a post.
                        val moving =
                            waypoint != null || member.id in wasArcing || bounding ||
                                ruled.rule.startsWith("recon_") || ruled.rule == "intel_wait"
                        // Leg-counted rules walk their intents in legs.
                        val byLegs = ruled.rule in LEG_RULES
                        // A sight clearance passes on only when the member stands on his sighted
                        // post, not on an arc.
                        val sightClearance =
                            slotSights[member.id]
                                ?.sighted
                                ?.takeIf { waypoint == null && it.post == proposal.anchor }
                                ?.clearance
                        // The previous intent is kept when MemberDuties.keeps finds the wanted
                        // post no reason to change.
                        val retained =
                            before?.takeIf {
                                MemberDuties.keeps(
                                    it,
                                    WantedPost(duty, point(proposed), requireCover, requireShelter, byLegs),
                                    settled,
                                    moving,
                                )
                            }
                        retained ?: run {
                            // Rear guards watch their proposal's watch point, searchers the
                            // inspect target, and everyone else the focus.
                            val watch =
                                if (duty == CombatDuty.REAR_GUARD) {
                                    proposal.watch?.native()
                                } else if (duty == CombatDuty.SEARCH) {
                                    inspect
                                } else {
                                    focus
                                }
                            // A new intent remembers the focus it was planned against.
                            plannedContact[member.id] = focus
                            // Height posts get a floor below the man's height. The intent is
                            // ordered when bounding, in transit or on recon.
                            PositionIntent(
                                AgentId(AgentLevel.NPC, member.id),
                                duty,
                                point(member.position),
                                point(proposed),
                                watch?.let(::point),
                                requireCover,
                                requireShelter,
                                if (duty.heightPost) member.position.y - MemberDuties.HEIGHT_POST_DROP else null,
                                inspection = if (duty == CombatDuty.SEARCH) inspect?.let(::point) else null,
                                sightClearance = sightClearance,
                                ordered = bounding || transit || reconnoitre != null,
                                legs = byLegs,
                            )
                        }
                    }
                // logged at most once per 100 ticks while a following squad has a focus
                if (following && focus != null) {
                    // The bucket is the tick divided by 100, so the log fires once per bucket.
                    if (followBeats.put(squad.id, now / 100L) != now / 100L) {
                        DebugFlags.log(
                            LogGroup.ORDER,
                            "[htn] squad={} event=follow_bound running={} of={}",
                            squad.id,
                            intents.count { it.duty == CombatDuty.MOVE },
                            intents.size,
                        )
                    }
                }
                // Movers walk legs, move, and are neither assaulting nor ordered.
                val movers =
                    intents.filter { it.legs && it.duty == CombatDuty.MOVE && !it.assault && !it.ordered }
                // Only offensive or retreating situations are enriched with movement readings.
                situations[squad.id] =
                    if (!situation.offensive && !retreating) {
                        situation
                    } else {
                        // Member distances are compared with the squad's perimeter radius.
                        val radius = SquadFormation.perimeterRadius(current.members.size)
                        // distance from the squad's centre of every member whose movement is commanded
                        val distances =
                            intents
                                .filter {
                                    !it.duty.watching && it.duty.commandsMovement && it.actor.id !in waypoints
                                }.mapNotNull { intent ->
                                    current.members
                                        .firstOrNull { it.id == intent.actor.id }
                                        ?.position
                                        ?.let { hypot(it.x - current.center.x, it.z - current.center.z) }
                                }
                        val moverCount = movers.size
                        // Under bound overwatch, any leg walker counts toward a moving team;
                        // otherwise only the movers do.
                        val movingTeams =
                            teamsOf(squad).values.count { team ->
                                val candidates =
                                    if (strategy == CombatStrategy.BOUND_OVERWATCH) {
                                        intents.filter { it.legs && !it.assault }
                                    } else {
                                        movers
                                    }
                                candidates.any { it.actor.id in team }
                            }
                        // The squad is flanking when any member has an arc waypoint.
                        val onFlank = current.members.any { it.id in waypoints }
                        // Six distances with radius 5 and two of them beyond 10 are strung, since
                        // two is at least two and at least a third.
                        val strung =
                            distances.size >= REGROUP_MIN_MEN &&
                                distances.count { it > 2 * radius }.let { it >= REGROUP_MIN_SCATTERED && it * 3 >= distances.size }
                        val compact = distances.all { it <= radius }
                        // Regrouping lasts while the regroup strategy is younger than its maximum.
                        val regrouping =
                            strategy == CombatStrategy.REGROUP && strategies[squad.id]!!.second + REGROUP_MAX_TICKS > now
                        // A regroup is spent once it has run its maximum, or during the cooldown
                        // after leaving it.
                        val regrouped =
                            (strategy == CombatStrategy.REGROUP && strategies[squad.id]!!.second + REGROUP_MAX_TICKS <= now) ||
                                (regroupEnds[squad.id]?.let { now - it < REGROUP_COOLDOWN_TICKS } ?: false)
                        situation.copy(
                            movers = moverCount,
                            movingTeams = movingTeams,
                            flanking = onFlank,
                            scattered = strung,
                            gathered = compact,
                            regrouping = regrouping,
                            regroupSpent = regrouped,
                            coverStalled = coverStalled(squad.id, now),
                        )
                    }
                // Bound turns are updated from this layout's movers.
                updateBoundTurn(squad, movers, current, now)
                // Only retreating squads throw cover smoke; others forget theirs.
                if (retreating) {
                    coverRetreat(squad, current, engaged)
                } else {
                    retreatSmoke.forget(squad.id)
                }
                // The rally is set once per regroup and dropped otherwise.
                updateRally(squad.id, strategy, current.center, focus)
                val byActor = intents.associateBy { it.actor.id }
                // Teams are taken from the same tick's assignment as above.
                val formed = teamsOf(squad)
                val teamed = formed.values.flatten().toSet()
                // members outside every team join the first team
                val teams =
                    formed.entries
                        .mapIndexed { index, (team, men) ->
                            TeamMission(
                                team,
                                men.mapNotNull { byActor[it] } +
                                    (if (index == 0) intents.filter { it.actor.id !in teamed } else emptyList()),
                            )
                        }.filter { it.members.isNotEmpty() }
                // The mission is stored for keeping posts next time and for the team facts.
                SquadMission(AgentId(AgentLevel.SQUAD, squad.id), teams).also { missions[squad.id] = it }
            }
        }

        /** Covers a retreating squad with smoke thrown toward the threat. */
        private fun coverRetreat(saved: Squad, view: TacticalSnapshot, contact: Boolean) {
            val fireFrom = view.incoming.firstOrNull()
            val members = view.members.mapNotNull { level.getEntity(it.id) as? NpcEntity }
            // The living target closest to the squad's center.
            val seen = members.mapNotNull { it.target?.takeIf { that -> that.isAlive } }
                .minByOrNull { it.position().distanceToSqr(view.center) }?.position()
            // In contact, a visible enemy comes before the first incoming fire position.
            val toward = if (contact) (seen ?: fireFrom) else fireFrom
            // The bound turn's posts, if any, are passed to the smoke with the squad and its
            // stamp.
            retreatSmoke.cover(
                saved.id, saved.orderStamp, members,
                boundTurns[saved.id]?.turn?.posts?.keys ?: emptySet(), toward
            )
        }

        /** Decides whether the squad travels to its objective or stops, from what its
         *  members on foot or in their ride's seats are in contact with. */
        private fun journey(saved: Squad) {
            // Members must be loaded to count.
            val members = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            // Only living members on foot or in their ride's seat that still belong to this squad.
            val standing = members.filter { it.isAlive && (it.vehicle == null || it.vehicle?.uuid == seatOf(it)?.vehicle) && it.squadId == saved.id }
            // With no such member, the journey state and contact records keep their last
            // values.
            if (standing.isEmpty()) return
            // Each standing member reports his own contact.
            val contacts = standing.map { SquadTransit.contact(it) }
            val contact = JourneyContact(enemy = contacts.any { it.enemy }, mob = contacts.any { it.mob })
            // The squad was travelling under its current stamp.
            val wasTraveling = journeys[saved.id] == saved.orderStamp
            // Remember the order stamp at which enemies were seen.
            if (contact.enemy) contactStops[saved.id] = saved.orderStamp
            // Meeting the operation's defence is remembered under the current stamp.
            if (meetsDefence(saved)) fought[saved.id] = saved.orderStamp
            // SquadJourney decides from distance, contact, current travel and whether the squad
            // fought.
            val travels = SquadJourney.travels(
                distant = SquadTransit.distant(saved, level),
                contact = contact,
                travelling = wasTraveling,
                fought = fought[saved.id] == saved.orderStamp,
            )
            // Travelling again clears the contact stop.
            if (travels) contactStops.remove(saved.id)
            if (travels != wasTraveling) {
                if (travels) journeys[saved.id] = saved.orderStamp else journeys.remove(saved.id)
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=journey travels={} contact={}", saved.id, travels, contact)
                DecisionTrace.group(saved.id, level.gameTime, "squad", "journey",
                    if (travels) "travels to its objective" else "stays to fight or arrives, contact=$contact")
            }
        }

        /** Whether an attacking squad that stopped on contact under its current order has
         *  met its operation's defence and is within 128 blocks of its objective. */
        private fun meetsDefence(saved: Squad): Boolean {
            // Only attacking squads meet a defence.
            if (saved.order != SquadOrder.ATTACK) return false
            if (contactStops[saved.id] != saved.orderStamp) return false
            val operation = operations.operationOf(saved.id) ?: return false
            // The operation's attack must have met its defence.
            if (attacks[operation.id]?.defenceMet != true) return false
            // The squad must still be within 128 blocks of its objective.
            val remaining = SquadTransit.objectiveDistance(saved, level)
            return remaining != null && remaining <= 128.0
        }

        /** Seats the squad's members on foot in vehicles for its order, at most once every
         *  20 ticks, and reports when the seating changes. */
        private fun seats(saved: Squad, now: Long) {
            // The first check passes at once; later checks wait out the interval.
            if (now < (seatChecks[saved.id] ?: Long.MIN_VALUE)) return
            seatChecks[saved.id] = now + SEAT_CHECK_TICKS
            // Only a ride planned under the current stamp carries over.
            val ride = rides[saved.id]?.takeIf { it.stamp == saved.orderStamp }
            val carried = ride?.seats ?: SeatPlan.EMPTY
            // Living members on foot with no vehicle assigned yet.
            val riders = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                .filter { it.isAlive && it.vehicle == null && it.squadId == saved.id && it.assignedVehicleId == null }
            // A plan is already due and none of the riders is undecided in the carried seats.
            if (seatsDue.containsKey(saved.id) && riders.none { carried.undecided(it.uuid) }) return
            // Hidden recon squads are offered no vehicles.
            val vehicles = if (hiddenRecon(saved)) emptyList()
            else SquadTransit.seatVehicles(saved, riders, level)
            // The allocation starts from the carried seats and avoids vehicles refused on this
            // trip.
            val plan = SeatAllocation.allocate(
                previous = carried,
                riders = riders.map { SeatRider(it.uuid, point(it.position())) },
                vehicles = vehicles,
                // Vehicles refused during this trip.
                refused = ride?.refused.orEmpty(),
            )
            // Only changed plans are logged and traced.
            if (seatsDue.put(saved.id, plan) != plan) {
                DebugFlags.log(LogGroup.VEHICLE, "[htn] squad={} event=seats seats={} walks={}", saved.id, plan.seats, plan.walks)
                DecisionTrace.group(saved.id, now, "squad", "seats",
                    "${plan.seats.size} ride in ${plan.seats.values.map { it.vehicle }.distinct().size} vehicles, ${plan.walks.size} walk")
            }
        }

        /** Store the seating, keeping refusals earned by this trip. A stamp change means
         *  a new trip, so the old ride and its refusals are dropped. */
        private fun board(squad: UUID, seats: SeatPlan) {
            // A squad missing from the manager keeps no ride.
            val stamp = SquadManager.get(level)[squad]?.orderStamp ?: return
            val ride = rides[squad]?.takeIf { it.stamp == stamp }
            // An unchanged seating leaves the ride as it is.
            if (ride?.seats != seats) rides[squad] = SquadRide(stamp, seats, ride?.refused ?: emptyMap())
        }

        /**
         * The gunner stations plan: during contact, and only where the order allows it, each team's free
         * men are assigned to the guns around them, starting from the stations they already hold. A team
         * whose plan is empty gets none; a changed plan is logged.
         */
        private fun weaponStations(manager: SquadManager) {
            // Planned only during a contact, never mid-journey, and only when the squad's order allows it.
            val due = HashMap<AgentId, StationPlan>()
            for ((squadId, mission) in missions) {
                val squad = manager.get(squadId) ?: continue
                // Stations are only planned for squads in contact.
                val engaged = situations[squadId]?.contact == true
                if (!engaged) continue
                // Travel refuses first, then the order check, which also knows whether any team
                // already holds stations.
                val refusal = when {
                    squadId in journeys -> "travelling"
                    !WeaponStationScan.orderAllows(squad, level, mission.teams.any { it.agent in stations }) -> "order_${squad.order}"
                    else -> null
                }
                // Logged once per onset: an engaged squad that may not man would otherwise log the same
                // refusal every tick.
                if (stationRefusals.put(squadId, refusal) != refusal) {
                    refusal?.let { r -> DebugFlags.log(LogGroup.VEHICLE, "[htn] squad={} event=weapon_stations_refused reason={}", squadId, r) }
                }
                if (refusal != null) continue
                for (team in mission.teams) {
                    // A man at the gun he holds, or on his way to it, keeps it.
                    val held = stations[team.agent].orEmpty().filter { (vehicle, gunner) ->
                        (level.getEntity(gunner) as? NpcEntity)?.let { it.isAlive && (it.vehicle?.uuid == vehicle || it.holds(NpcActivity.SEAT)) } == true
                    }
                    // Only men free for a station are assigned.
                    val men = team.members.mapNotNull { level.getEntity(it.actor.id) as? NpcEntity }.filter(WeaponStationScan::free)
                    // Guns already held are not offered again.
                    val guns = WeaponStationScan.stations(men, level).filter { it.vehicle !in held }
                    // Held stations stay, and free guns are assigned from the team's previous plan
                    // and the men's hands.
                    val plan = held + WeaponStations.assign(stations[team.agent].orEmpty(), guns, WeaponStationScan.hands(men))
                        // Only guns the assigned man can bear are kept.
                        .filter { (vehicle, gunner) -> WeaponStationScan.bears(men.first { it.uuid == gunner }, vehicle, level) }
                    // A team with an empty plan gets no entry.
                    if (plan.isNotEmpty()) due[team.agent] = StationPlan(plan)
                }
            }
            // A change of men is decided HERE, diffed against the last shipped plan, so the steady state
            // logs nothing.
            for ((team, plan) in due.filter { (agent, p) -> stationsDue[agent] != p })
                DebugFlags.log(LogGroup.VEHICLE, "[htn] team={} event=weapon_stations men={}", team.id, plan.men)
            // Teams with no plan this time lose their entry.
            stationsDue.clear()
            stationsDue.putAll(due)
        }

        /** The vehicle a man currently mans, derived from the committed memory. */
        fun stationOf(npc: NpcEntity): UUID? =
            stations.values.firstNotNullOfOrNull { plan -> plan.entries.firstOrNull { (_, gunner) -> gunner == npc.uuid }?.key }

        /** The seat the current ride plan gives this man, if any. */
        fun seatOf(npc: NpcEntity): RideSeat? = ride(npc)?.seats?.seats?.get(npc.uuid)

        /** True while the current ride plan has this man walking. */
        fun walks(npc: NpcEntity): Boolean = ride(npc)?.seats?.walks?.contains(npc.uuid) == true

        /** This man's seat in the given vehicle was refused: drop it and remember the refusal. */
        fun seatRefused(npc: NpcEntity, vehicle: UUID) {
            val squadId = npc.squadId ?: return
            val ride = ride(npc) ?: return
            // The refused seat is removed and the vehicle added to the man's refusals.
            rides[squadId] = ride.copy(
                seats = ride.seats.copy(seats = ride.seats.seats - npc.uuid),
                refused = ride.refused + (npc.uuid to (ride.refused[npc.uuid].orEmpty() + vehicle)),
            )
            // Clearing the seat check lets the next refresh reseat the squad at once.
            seatChecks.remove(squadId)
        }

        /**
         * The ride memory this man's squad holds, but only while it was issued under the squad's current
         * order stamp; a ride from an older order does not apply.
         */
        private fun ride(npc: NpcEntity): SquadRide? {
            // A squadless man has no ride.
            val squad = npc.currentSquad() ?: return null
            return rides[squad.id]?.takeIf { it.stamp == squad.orderStamp }
        }

        /** The standing rule this man holds just now, if any. */
        fun dutyRule(man: UUID): String? = dutyRules[man]?.rule

        /** True when this man's squad is mid-travel for its current order. */
        fun travelling(npc: NpcEntity): Boolean =
            npc.currentSquad()?.let { journeys[it.id] == it.orderStamp } == true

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
            // Outside bound overwatch there are no turns.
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
                // The turn expires after its span, which is shorter while retreating.
                val expired = now - current.startedAt >=
                    if (situations[squad]?.retreating == true) RETREAT_BOUND_TURN_TICKS
                    else BOUND_TURN_TICKS
                val leg = current.turn.moving.filter { it in moverIds }
                // A mover who had 2 legs at the turn's start must reach 3 before the turn can pass
                // on. A turn whose movers have all dropped out counts as done.
                val legsDone = leg.all { (legs[it] ?: 0) > (current.legsAtStart[it] ?: 0) }
                why = when {
                    expired -> "timeout"
                    // An unfinished turn that has not expired is kept.
                    !legsDone -> return
                    else -> "legs_done"
                }
            }
            // Teams are narrowed to their current movers.
            val teams = teamsOf(saved).mapValues { (_, ids) -> ids.filter { it in moverIds } }
                .filterValues { it.isNotEmpty() }
            // The next team to bound is picked from the movers, knowing the height men and the
            // last team. With none, the turn is left as it is.
            val team = FireTeams.nextToBound(
                teams,
                view.members.filter { it.role in HEIGHT_ROLES }.map { it.id }.toHashSet(),
                current?.team,
            ) ?: return
            val moving = teams.getValue(team).toSet()
            // Everyone not moving is a gun covering the bound.
            val guns = view.members.filter { it.id !in moving }.associate { it.id to point(it.position) }
            // Turn numbers start at zero.
            val turn = BoundTurn((current?.turn?.number ?: -1) + 1, moving, guns)
            // Each mover's leg count is recorded at the start.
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
                flankBlockedAt[squad]?.let { now - it < FLANK_BLOCK_TICKS } != true &&
                situations[squad]?.let { it.scattered || it.regrouping } != true

        /**
         * Marks the squad's flank as blocked when at least half of its flanking
         * members are stuck or keep failing to reach their positions.
         */
        private fun noteBlockedFlank(squad: UUID, flankers: Set<UUID>, arc: ArcStall, now: Long) {
            // Only manoeuvring men who are flanking are judged.
            val members = manoeuvres[squad].orEmpty().filter { it in flankers }
            if (members.isEmpty()) return
            // A man is boxed in when stuck on his arc or when recent failures reached the limit.
            val boxed = members.count { id ->
                arc.stuck(id, now) || failures[id]?.let { now < it.failedAt + FAILURE_MEMORY_TICKS && it.attempts >= FLANK_BLOCK_FAILURES } == true
            }
            // Two boxed of four flankers block the flank. A block that is still fresh is not
            // renewed.
            if (boxed * 2 >= members.size &&
                flankBlockedAt[squad]?.let { now - it < FLANK_BLOCK_TICKS } != true) {
                flankBlockedAt[squad] = now
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=flank_blocked stuck={} of={}",
                    squad, boxed, members.size)
            }
        }

        private fun refuseBlockedSectors(
            operation: UUID,
            squads: List<Squad>,
            flanking: Set<UUID>,
            objective: Point3,
            now: Long,
        ) {
            // Without sectors or stall records nothing can be refused.
            val assigned = sectors[operation] ?: return
            val stall = arcStalls[operation] ?: return
            for (saved in squads) {
                val men = snapshots.getValue(saved.id).members.filter { it.id in flanking }
                if (men.isEmpty()) continue
                // The sector is refused once at least half of the squad's flankers are stuck.
                val stuck = men.count { stall.stuck(it.id, now) }
                if (stuck * 2 < men.size) continue
                // The sectors give a new bearing for the group, or null when there is none to
                // take.
                val target = assigned.refuse(
                    SectorGroup(saved.id, manoeuvre = false),
                    objective,
                    Point3(
                        men.map { it.position.x }.average(),
                        men.map { it.position.y }.average(),
                        men.map { it.position.z }.average(),
                    ),
                ) ?: continue
                // The stuck men start afresh on the new bearing.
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
            // Any other strategy drops the rally.
            if (strategy != CombatStrategy.REGROUP) {
                rallies.remove(squad)
                return
            }
            // The rally is chosen once per regroup.
            if (squad in rallies) return
            // With the centre at x 0 and the focus at x 10, the rally is at x -12. A focus within
            // a block of the centre leaves the rally on the centre.
            val away = focus?.let { Vec3(center.x - it.x, 0.0, center.z - it.z) }?.takeIf { it.length() >= 1.0 }
            val rally = away?.let { center.add(it.normalize().scale(REGROUP_PULLBACK)) } ?: center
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
            // A man with no covering men is never held up.
            val coveredBy = goals[actor]?.coveredBy?.takeIf { it.isNotEmpty() } ?: return true
            // Retreating squads never wait for covering fire.
            val squad = (level.getEntity(actor.id) as? NpcEntity)?.squadId
            if (squad != null && situations[squad]?.retreating == true) return true
            // A stall already judged stands for a while; re-asking would only
            // restart the clock.
            if (squad != null && coverStalled(squad, now)) return false
            // Any living covering man who fired recently is enough.
            val firing = coveredBy.mapNotNull { level.getEntity(it) as? NpcEntity }
                .any { it.isAlive && it.firedRecently(SUPPORT_FIRE_TICKS) }
            if (firing) return true

            // Waits are counted per leg.
            val leg = legs[actor.id] ?: 0
            // Waiting from tick 100 on leg 2 stalls the squad at 200. Finishing leg 3 restarts the
            // wait.
            val since = supportWaits.getOrPut(actor.id) { leg to now }.takeIf { it.first == leg }?.second ?: now.also {
                // New leg, new wait: a wait from an earlier leg does not count.
                supportWaits[actor.id] = leg to now
            }
            // A stall is marked once, and its span must pass before it can be marked again.
            if (squad != null && now - since >= SUPPORT_STALL_TICKS && !coverStalled(squad, now)) {
                coverStalls[squad] = now
                DebugFlags.log(
                    LogGroup.ORDER, "[htn] squad={} event=cover_stalled actor={} waited={}",
                    squad, actor.id, now - since,
                )
            }
            return false
        }

        private fun coverStalled(squad: UUID, now: Long): Boolean =
            coverStalls[squad]?.let { now - it < COVER_STALL_TICKS } ?: false

        fun keepAloft(npc: NpcEntity) {
            air.keepAloft(npc, level.gameTime)
        }

        fun holdsPace(npc: NpcEntity, vehicle: Vec3, destination: Vec3) =
            tanks.holdsPace(npc, vehicle, destination)

        fun keepFlying(npc: NpcEntity) {
            drones.keepFlying(npc)
        }

        /**
         * Runs the parent agents once per game tick, in order of level, then
         * the NPC's own agent.
         */
        fun tick(npc: NpcEntity) {
            // The refresh runs first, so agents see this tick's missions.
            refresh(npc)
            val now = level.gameTime
            // Parents run once per game tick, on the first NPC tick of that game tick.
            if (parentTick != now) {
                parentTick = now
                agents.values
                    .filter { it.agent.level != AgentLevel.NPC }
                    .sortedBy { it.agent.level }
                    .forEach {
                        // Operation agents run before squads, squads before teams, and each
                        // reports to the ledger after its tick.
                        it.tick(facts(it.agent, now), 8)
                        report(it, now)
                        // A secured area is credited to the operation's current
                        // area task once the "secure" step has completed.
                        if (it.agent.level == AgentLevel.OPERATION) {
                            // A completed secure step queues the operation's current area task.
                            val report = it.runtime.reports["secure"]
                            if (report?.status == ExecutionStatus.COMPLETED) {
                                currentAreaTask(it.agent.id)?.let { task -> completions[it.agent.id] = task }
                            }
                        }
                    }
                // Queued completions are handled after all parents have ticked.
                finishAreas()
                if (DecisionTrace.on) {
                    // Decision traces are written to the server's log directory while tracing is
                    // on.
                    DecisionTrace.tick(
                        level.server.tickCount.toLong(),
                        VersionCompat.serverDirectory(level.server).resolve("logs").resolve("ixrenex-decisions.txt"),
                    ) { traceSections() }
                }
            }

            // An NPC without an agent stops after the parents.
            val id = AgentId(AgentLevel.NPC, npc.uuid)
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
            // The man's own agent ticks after his parents within the same game tick.
            agent.tick(observation, 4)
            // The look is maintained after the tick.
            actions[npc.uuid]?.maintainLook()
            report(agent, now)
        }

        /** Ids whose decision traces are kept: every squad, its members and its operation.
         *  Also drops weighing entries of agents that no longer exist. */
        fun traceIds(): Set<UUID> {
            weighing.keys.retainAll(agents.keys)
            val manager = SquadManager.get(level)
            val ids = HashSet<UUID>()
            // Each squad adds its members, itself and its operation.
            for (squad in manager.all()) {
                val operation = operations.operationOf(squad.id)
                ids += squad.members
                ids += squad.id
                ids += listOfNotNull(operation?.id)
            }
            return ids
        }

        /** One trace section per squad that has loaded NPC members. */
        fun traceSections(): List<DecisionTrace.Section> {
            val manager = SquadManager.get(level)
            val sections = mutableListOf<DecisionTrace.Section>()
            for (squad in manager.all()) {
                // Squads with no loaded member get no section.
                val men = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                if (men.isEmpty()) continue

                // The header shows order, command, operation, phase, standing, strategy and
                // approach.
                val operation = operations.operationOf(squad.id)
                val command = squad.command
                val header = listOf(
                    "order=${squad.order} command=${command?.order}/${command?.id?.let { DecisionTrace.short_(it) }} " +
                        "goal=${command?.goal} outcome=${squad.commandOutcome}${squad.commandReason?.let { " reason=$it" } ?: ""} " +
                        "objective=${squad.objective?.toShortString()}",
                    "operation=${operation?.id?.let { DecisionTrace.short_(it) }} " +
                        "squads=${operation?.members?.size ?: 1} phase=${operation?.let { attackPhase(it.id) }} " +
                        "standing=${operation?.let { standings[it.id] }}",
                    "strategy=${strategyOf(squad.id)} approach=${approachOf(squad.id)}",
                )
                val teams = missions[squad.id]?.teams.orEmpty()
                val chains = men.map { npc -> chainOf(npc, teams) }
                // The last 50 decisions of the squad, its operation and its men, by tick.
                val decisions = (
                    DecisionTrace.decisionsOf(squad.id) +
                        operation?.let { DecisionTrace.decisionsOf(it.id) }.orEmpty() +
                        men.flatMap { DecisionTrace.decisionsOf(it.uuid) }
                    )
                    .sortedBy { it.tick }
                    .takeLast(50)
                // Each section is titled with the squad's name and id.
                sections += DecisionTrace.Section("${squad.name} ${squad.id}", header, chains, decisions)
            }
            return sections
        }

        /** One line per NPC: team, duty, anchor and post, planner reports, recent failure, target and flags. */
        private fun chainOf(npc: NpcEntity, teams: List<TeamMission>): String {
            // The line reads the man's action, team, duty rule, reports, recent failure, target
            // and flags.
            val action = actions[npc.uuid]
            val intent = action?.intent
            // The team whose intents include the man.
            val team = teams.firstOrNull { team -> team.members.any { it.actor.id == npc.uuid } }
            val reports = agents[AgentId(AgentLevel.NPC, npc.uuid)]?.runtime?.reports.orEmpty()
                .entries.joinToString(",") { chainLink(it) }
            // a position failure is only shown for 200 ticks after it happened
            val failure = failures[npc.uuid]?.takeIf { level.gameTime < it.failedAt + FAILURE_MEMORY_TICKS }
            return "${DecisionTrace.short_(npc.uuid)} ${npc.npcClass} " +
                "team=${team?.agent?.id?.let { DecisionTrace.short_(it) }} duty=${intent?.duty} " +
                "<- ${dutyRules[npc.uuid]?.rule} " +
                "anchor=${intent?.anchor?.let { "%.0f,%.0f,%.0f".format(it.x, it.y, it.z) }} " +
                "post=${action?.assignment?.position?.let { "%.0f,%.0f,%.0f".format(it.x, it.y, it.z) }} " +
                "reached=${action?.reached()} action=[$reports]" +
                (failure?.let { " failed=${it.attempts}x ${it.rejections}" } ?: "") +
                " target=${npc.target?.let { "${DecisionTrace.short_(it.uuid)}@${npc.distanceTo(it).toInt()}" }} " +
                "holds=${npc.activitiesHeld()} ${listOfNotNull(
                    "suppressed".takeIf { npc.isSuppressed },
                    "alert".takeIf { npc.isAlert },
                    "in_vehicle".takeIf { npc.vehicle != null },
                )}"
        }

        /**
         * True when any operation's area task names the squad among its commanded squads.
         */
        fun holdsArea(squad: java.util.UUID) = areaTasks.values.any { squad in it.commands.keys }

        /**
         * The strategy without its start tick.
         */
        fun strategyOf(squad: java.util.UUID) = strategies[squad]?.first

        fun approachOf(squad: java.util.UUID) = approaches[squad]

        /**
         * The number of the squad's current bound turn.
         */
        fun boundTurnOf(squad: java.util.UUID) = boundTurns[squad]?.turn?.number

        // 直近 200 tick 以内の失敗だけを数える
        fun postFailuresOf(actor: java.util.UUID) =
            failures[actor]?.takeIf { level.gameTime < it.failedAt + FAILURE_MEMORY_TICKS }?.attempts ?: 0

        /**
         * Null before the operation has an area task.
         */
        fun attackPhase(operation: java.util.UUID): AttackPhase? = attacks[operation]?.phase

        /**
         * The area task observed last for the operation.
         */
        private fun currentAreaTask(operation: java.util.UUID) = areaTasks[operation]

        private fun finishAreas() {
            val squads = SquadManager.get(level)
            for (task in completions.values.toList()) {
                // Only tasks whose clock has completed are finished.
                val clock = areaClocks[task.operation]
                if (clock?.completed != true) continue
                val members = task.commands.keys.mapNotNull { squads.get(it) }
                // 全員が委任時のコマンドのまま、まだ attack 中なら一斉に完了。
                // 部分集合になった場合はまるごと完了させない
                if (members.size != task.commands.size) continue
                // Each squad must still carry the command token it had when the task was built,
                // and must still be attacking.
                if (members.any { it.commandToken() != task.commands[it.id] || it.order != SquadOrder.ATTACK }) continue
                // Each squad earns objective experience, completes its command and holds the
                // ground as defenders.
                for (squad in members) {
                    ExperienceAwards.objective(level.server, squad)
                    squads.completeCommand(squad.id, "occupied_and_inspected_area")
                    SquadReports.holding(level.server, squad, SquadOrder.ATTACK)
                    squads.setOrder(squad.id, SquadOrder.DEFEND)
                }
                // The operation finishes as completed after all its squads.
                operations.finish(task.operation, OperationStatus.COMPLETED)
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=attack_completed reason=occupied_and_inspected_area heldTicks={}",
                    task.operation, areaClocks[task.operation]?.heldTicks,
                )
            }
            // Queued completions are cleared even when not finished. A task is queued again on a
            // later tick while its secure step still reports completed.
            completions.clear()
        }

        private fun report(agent: PlanningAgent, now: Long) {
            // Only agents with a live assignment report.
            val assignment = assignments[agent.agent] ?: return
            val reports = agent.runtime.reports.values
            // Success needs both a finished plan and a completed runtime. Any failed report, or
            // all reports suspended, means waiting.
            val status = when {
                agent.status == PlanningStatus.COMPLETED && agent.runtime.completed -> AssignmentStatus.SUCCEEDED
                reports.any { it.status == ExecutionStatus.FAILED } -> AssignmentStatus.WAITING
                reports.isNotEmpty() && reports.all { it.status == ExecutionStatus.SUSPENDED } -> AssignmentStatus.WAITING
                else -> AssignmentStatus.ACTIVE
            }
            // Each report carries the next sequence number for its ticket, starting at one.
            val sequence = sequences.merge(assignment.ticket, 1L, Long::plus)!!
            // Evidence is only passed on with success.
            val evidence = if (status == AssignmentStatus.SUCCEEDED) reports.flatMap { it.evidence } else emptyList()
            // The reason is taken from the first failed or suspended report.
            val reason = reports.firstOrNull { it.status in setOf(ExecutionStatus.FAILED, ExecutionStatus.SUSPENDED) }?.reason
            // The report carries the assignment's revision.
            ledger.report(ChildReport(assignment.ticket, sequence, now, status, evidence, reason, assignment.revision), now)
        }

        fun clear() {
            // Cancel every operation agent before all tracked state is dropped.
            agents.values
                .filter { it.agent.level == AgentLevel.OPERATION }
                .toList()
                .forEach { it.cancel(level.gameTime, "server_stopped") }
            // Agents below operation level are dropped without being cancelled.
            agents.clear()
            actions.clear()
            heldPosts.clear()
            legs.clear()
            armour.clear()
            cover.clear()
            roofs.clear()
            roofFailures.clear()
            crowding.clear()
            supportWaits.clear()
            coverStalls.clear()
            fireSupport.clear()
            shooters.clear()
            air.clear()
            tanks.clear()
            drones.clear()
            loneOperators.clear()
            alarms.clear()
            closeContacts.clear()
            journeys.clear()
            fought.clear()
            contactStops.clear()
            reinforcementPoints.clear()
            rides.clear()
            stations.clear()
            stationsDue.clear()
            stationRefusals.clear()
            seatsDue.clear()
            seatChecks.clear()
            retreatSmoke.clear()
            crossings.clear()
            grenades.clear()
            medics.clear()
            selfCare.clear()
            supplies.clear()
            recon.clear()
            reconProgress.clear()
            intelWaits.clear()
            intelReleased.clear()
            assaulting.clear()
            assaultBegun.clear()
            intelHolds.clear()
            intelAnnounced.clear()
            intelStrength.clear()
            reconnoitring.clear()
            stalking.clear()
            suspendedBy.clear()
            post.clear()
            seen.clear()
            complete.clear()
            holdShort.clear()
            pendingDeaths.clear()
            retiring.clear()
            avoided.clear()
            accepted = HashMap()
        }

        /**
         * Faction names are turned back into enum constants for the diplomacy check.
         */
        private fun allied(a: String, b: String): Boolean =
            Diplomacy.allied(SquadFaction.valueOf(a), SquadFaction.valueOf(b))

        /**
         * Every participant accepts every order.
         */
        private fun acceptsAnyOrder(participant: SquadParticipant, order: TacticalOrder): Boolean = true

        /**
         * A ticket is live only when its owner agent's runtime says so.
         */
        private fun isLive(ticket: ExecutionTicket): Boolean =
            agents[ticket.owner.agent]?.runtime?.isLive(ticket) ?: false

        /**
         * A child belongs to a parent only through this refresh's tree.
         */
        private fun isChild(parent: AgentId, child: AgentId): Boolean =
            (children[parent] ?: emptySet()).contains(child)

        // Mirrors assignment events onto the child agent and the per-child tables.
        private fun onAssignment(event: AssignmentEvent) {
            val view = event.assignment
            // ensure creates the child agent when it is missing.
            val agent = ensure(view.ticket.child)
            // A revoked assignment cancels the child and retires its ticket.
            if (view.status == AssignmentStatus.REVOKED) {
                agent.cancel(event.at, event.reason)
                assignments.remove(view.ticket.child)
                sequences.remove(view.ticket)
                retiredAssignments.add(view.ticket)
                // A revoked man also loses his action, keeping its overwatch post, along with his
                // legs, his wait and his goal.
                if (view.ticket.child.level == AgentLevel.NPC) {
                    actions.remove(view.ticket.child.id)?.overwatchPost?.let {
                        heldPosts[view.ticket.child.id] = it
                    }
                    legs.remove(view.ticket.child.id)
                    supportWaits.remove(view.ticket.child.id)
                    goals.remove(view.ticket.child)
                }
            } else if (setOf("assigned", "assignment_revised").contains(event.reason)) {
                assignments[view.ticket.child] = view
                val parameters = view.task.parameters
                // A position task's intent becomes the man's goal.
                if (parameters is PositionIntent) {
                    goals[view.ticket.child] = parameters
                }
                // The ticket id is used as the child's command id.
                agent.command(view.ticket.id, view.task, facts(view.ticket.child, event.at))
            } else if (event.reason == "parent_held") {
                // A held parent holds the child with the assignment's hold reason.
                agent.hold(event.at, view.holdReason!!)
            } else if (event.reason == "parent_resumed") {
                // A resumed parent resumes the child.
                agent.resume()
            }
        }

        private fun engageExecution(ticket: ExecutionTicket, unit: EngageUnit): ActionExecution {
            require(ticket.owner.agent == unit.actor)
            val npc = requireNotNull(level.getEntity(unit.actor.id) as? NpcEntity)
            // The man's position action gives way to the engage, keeping its overwatch post.
            actions.remove(unit.actor.id)?.overwatchPost?.let { heldPosts[unit.actor.id] = it }
            return EngageAction.of(unit, npc, engageOf(npc))
        }

        private fun grenadeExecution(ticket: ExecutionTicket, call: GrenadeThrow): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return grenades.action(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun supplyTripExecution(ticket: ExecutionTicket, trip: SupplyTrip): ActionExecution {
            require(ticket.owner.agent == trip.actor)
            return supplies.action(requireNotNull(level.getEntity(trip.actor.id) as? NpcEntity), trip.supply)
        }

        private fun ammoWithdrawalExecution(ticket: ExecutionTicket, call: AmmoWithdrawal): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return supplies.withdrawal(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun treatmentExecution(ticket: ExecutionTicket, treatment: Treatment): ActionExecution {
            require(ticket.owner.agent == treatment.actor)
            return medics.action(requireNotNull(level.getEntity(treatment.actor.id) as? NpcEntity), treatment.patient)
        }

        private fun selfTreatmentExecution(ticket: ExecutionTicket, call: SelfTreatment): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return selfCare.action(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun crewExecution(ticket: ExecutionTicket, duty: CrewDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return fireSupport.action(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        private fun flightExecution(ticket: ExecutionTicket, duty: FlightDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return air.flight(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        private fun gunExecution(ticket: ExecutionTicket, duty: GunDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return air.turret(requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        /**
         * The tank drive is built from the duty alone; no body is looked up.
         */
        private fun driveExecution(ticket: ExecutionTicket, duty: DriveDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return tanks.drive(duty)
        }

        /**
         * The squad's standing fitness, each value rounded to its step so small changes do not
         * replan: its fighting men over the known enemies (an armoured one counting as
         * [ARMOURED_MEN]), capped at [MAX_FORCE_RATIO]; its men's mean ammo and health; the
         * distance to its objective, up to [MAX_OBJECTIVE_DISTANCE]; the light at its centre; the
         * seconds since the last contact, up to [MAX_SINCE_CONTACT] and zero while engaged. What
         * cannot be measured stays null, the supporting fire among it.
         */
        private fun assess(squad: Squad, view: TacticalSnapshot, engaged: Boolean, now: Long): SquadAssessment {
            // One armoured contact and two others weigh 5, so six fighting men give a ratio of
            // 1.2.
            val enemies = view.contacts.sumOf { if (it.armoured) ARMOURED_MEN else 1.0 }
            // Without contacts there is no force ratio.
            val force = if (enemies > 0.0) minOf(MAX_FORCE_RATIO, view.fighting.size / enemies) else null
            // Ammo is averaged over loaded living members only.
            val ammo = squad.members.mapNotNull { (level.getEntity(it) as? NpcEntity)?.takeIf { man -> man.isAlive } }
                .map { it.ammoFraction() }.takeIf { it.isNotEmpty() }?.average()
            val health = view.members.takeIf { it.isNotEmpty() }?.map { it.health }?.average()
            // Distance to the objective is capped.
            val distance = squad.objective?.let { minOf(MAX_OBJECTIVE_DISTANCE, view.center.distanceTo(it.center)) }
            val centre = BlockPos.containing(view.center)
            // Light is only read where the centre's chunk is loaded.
            val light = if (level.hasChunkAt(centre)) level.getMaxLocalRawBrightness(centre) / MAX_LIGHT else null
            // While engaged, no time has passed since contact. Otherwise it is the seconds since
            // the newest contact, capped.
            val since = if (engaged) 0.0 else view.contacts.maxOfOrNull { it.seenAt }
                ?.let { minOf(MAX_SINCE_CONTACT, (now - it) / TICKS_PER_SECOND) }
            return SquadAssessment(
                forceRatio = force?.let { SquadAssessment.of(it, FORCE_STEP) },
                ammo = ammo?.let { SquadAssessment.of(it, AMMO_STEP) },
                health = health?.let { SquadAssessment.of(it, HEALTH_STEP) },
                objectiveDistance = distance?.let { SquadAssessment.of(it, DISTANCE_STEP) },
                light = light?.let { SquadAssessment.of(it, LIGHT_STEP) },
                sinceContact = since?.let { SquadAssessment.of(it, SECONDS_STEP) },
            )
        }

        /**
         * Weighs the ground for the operation's manoeuvre once the head-on line is latched and
         * the force stands in two groups or more. The manoeuvre group is a single squad's
         * manoeuvre team, else the group standing furthest off the head-on line; each flank is
         * measured from where it stands, and the highest rise round the objective, if any, gives
         * the height stand with its rise over the objective and the allies and its distance to
         * the nearest known enemy (at most [OperationManoeuvres.MAX_DEFENCE]).
         */
        private fun measureManoeuvre(
            operation: UUID,
            objective: Point3,
            centres: Map<SectorGroup, Point3>,
            bearings: Map<SectorGroup, Double>,
            squads: List<Squad>,
        ) {
            // The head-on bearing latched by the operation's sectors.
            val head = sectors[operation]?.headOnBearing
            // A single squad's manoeuvre group wins. Otherwise the group whose bearing lies
            // furthest off head-on, wrapped into one turn, is used.
            val group = centres.keys.firstOrNull { it.manoeuvre }
                ?: bearings.keys.maxByOrNull { abs(Math.IEEEremainder(bearings.getValue(it) - (head ?: 0.0), 2 * PI)) }
            // Without a head-on line, two groups or a group, the manoeuvre inputs are dropped.
            if (head == null || centres.size < 2 || group == null) {
                manoeuvreInputs.remove(operation)
                manoeuvreGroups.remove(operation)
                return
            }
            val at = centres.getValue(group)
            // The group's bearing from the objective.
            val stands = atan2(at.z - objective.z, at.x - objective.x)
            // The group stands this far from the objective, horizontally.
            val radius = flatDistance(at, objective)
            // The highest rise round the objective, leaving out refused rises.
            val rise = FrontHeights.rise(level, objective.native(), refusedRises[operation].orEmpty())
            val enemies = squads.flatMap { combatView(it.id)?.contacts.orEmpty() }.map { it.position }
            // The height stand gives its bearing off head-on, its height over the objective and
            // over the allies, and its distance to the nearest enemy.
            val height = rise?.let {
                ManoeuvreAssessment.HeightStand(
                    Math.IEEEremainder(atan2(it.z - objective.z, it.x - objective.x) - head, 2 * PI),
                    it.y - objective.y,
                    it.y - centres.values.map { c -> c.y }.average(),
                    enemies.minOfOrNull { enemy -> enemy.distanceTo(it) }?.coerceAtMost(OperationManoeuvres.MAX_DEFENCE)
                        ?: OperationManoeuvres.MAX_DEFENCE,
                )
            }
            // The group and its assessment are stored together.
            manoeuvreGroups[operation] = group
            // Left and right flanks are measured with the offsets of their manoeuvres.
            manoeuvreInputs[operation] = ManoeuvreAssessment(
                side(head, stands, radius, objective, OperationManoeuvres.offset(OperationManoeuvre.FLANK_LEFT, null)!!),
                side(head, stands, radius, objective, OperationManoeuvres.offset(OperationManoeuvre.FLANK_RIGHT, null)!!),
                height,
            )
        }

        /** The standing height in the column at [x], [z], or null where it has no surface. */
        private fun surface(x: Double, z: Double): Double? = groundAt(Point3(x, 0.0, z))?.y

        /**
         * One side of a manoeuvre around [objective]: how far the walk round is from [stands],
         * and how high the ground stands relative to the objective (null where there is no surface).
         */
        private fun side(
            head: Double,
            stands: Double,
            radius: Double,
            objective: Point3,
            offset: Double,
        ): ManoeuvreAssessment.Side {
            // The side lies at this bearing from the objective.
            val bearing = head + offset
            // A quarter turn at radius 40 walks a quarter of pi times 40 plus the arc margin.
            val walk = abs(Math.IEEEremainder(bearing - stands, 2 * PI)) * (radius + ApproachSectors.ARC_MARGIN)
            // The side is sampled on the circle through the group's stand.
            val x = objective.x + cos(bearing) * radius
            val z = objective.z + sin(bearing) * radius
            // The side's height is relative to the objective, null without a surface.
            return ManoeuvreAssessment.Side(walk, surface(x, z)?.let { it - objective.y })
        }

        private fun membersOf(snapshot: TacticalSnapshot) = snapshot.members.asSequence()

        /** True when the squad is gone or its order stamp no longer matches the recorded one. */
        private fun orderChanged(manager: SquadManager, entry: Map.Entry<UUID, Int>): Boolean {
            val (id, stamp) = entry
            return manager.get(id)?.orderStamp != stamp
        }

        /** True when the ride was planned for a journey stamp other than the current one. */
        private fun rideOutdated(entry: Map.Entry<UUID, SquadRide>): Boolean {
            val (id, ride) = entry
            return journeys[id] != ride.stamp
        }

        private fun squadLabel(squad: Squad): CharSequence = "${squad.id}:${squad.orderStamp}"

        private fun agentGone(desiredAgents: HashSet<AgentId>, agent: AgentId): Boolean =
            agent !in desiredAgents

        private fun npcGone(desiredAgents: HashSet<AgentId>, id: UUID): Boolean =
            AgentId(AgentLevel.NPC, id) !in desiredAgents

        private fun npcWanted(desiredAgents: HashSet<AgentId>, id: UUID): Boolean =
            AgentId(AgentLevel.NPC, id) in desiredAgents

        /** Drops an armour duty no longer wanted, giving its firing spot back. */
        private fun releaseArmourIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, ArmourState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                // The firing spot's reservation is given back before the entry goes.
                FiringSpots.release(id, state.reservation)
            }
            return gone
        }

        /** Drops a cover hold no longer wanted, letting the NPC leave its dug-in activity. */
        private fun releaseCoverIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, CoverState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                (level.getEntity(id) as? NpcEntity)?.release(NpcActivity.DUG_IN, state)
            }
            return gone
        }

        private fun disposeEngageIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, EngageState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                state.dispose()
            }
            return gone
        }

        private fun squadExists(id: UUID): Boolean = SquadManager.get(level).get(id) != null

        private fun squadGone(manager: SquadManager, id: UUID): Boolean = manager.get(id) == null

        /**
         * An engager is kept only while its time has not run out, it is not otherwise wanted,
         * and its NPC is still alive.
         */
        private fun engagerDone(now: Long, desired: Set<AgentId>, entry: Map.Entry<UUID, Engager>): Boolean {
            // An engager until tick 140 is done at 141. At 140 he is kept only if alive and not
            // wanted elsewhere.
            val (id, engager) = entry
            if (engager.until >= now && AgentId(AgentLevel.NPC, id) !in desired) {
                if ((level.getEntity(id) as? NpcEntity)?.isAlive == true) {
                    return false
                }
            }
            return true
        }

        /**
         * Seen enemies must be alive, enemies to the witness and in his line of sight.
         */
        private fun witnessed(witness: NpcEntity, target: LivingEntity): Boolean =
            target.isAlive && witness.isEnemy(target) && DetectionSightline.canSee(witness, target)

        /**
         * Hostile means alive and an enemy of the reference man.
         */
        private fun hostileTo(reference: NpcEntity, target: LivingEntity): Boolean =
            target.isAlive && reference.isEnemy(target)

        private fun alive(id: UUID): Boolean = (level.getEntity(id) as? LivingEntity)?.isAlive ?: false

        /** Horizontal distance, ignoring height. */
        private fun flatDistance(a: Point3, b: Point3): Double = hypot(a.x - b.x, a.z - b.z)

        /** Whether a man standing at [post] sees the enemy; false where the post has no ground. */
        private fun hasSight(post: Point3, enemy: Point3): Boolean =
            groundAt(post)?.let { feet ->
                DetectionSightline.visible(
                    level,
                    feet.add(0.0, EYE_HEIGHT, 0.0),
                    Vec3(enemy.x, enemy.y + 1.0, enemy.z),
                    CollisionContext.empty(),
                )
            } ?: false

        /** Writes a planning event to the agent's group trace, or to the man's own trace for a lone NPC. */
        private fun trace(id: AgentId, event: String, detail: String) {
            // Group traces win. A lone NPC writes to his own trace, and a team in no mission
            // writes nowhere.
            val group = traceGroup(id)
            if (group != null) {
                DecisionTrace.group(group, level.gameTime, "${id.level} ${DecisionTrace.short_(id.id)}", event, detail)
            } else if (id.level == AgentLevel.NPC) {
                DecisionTrace.man(id.id, level.gameTime, event, detail)
            }
        }

        /**
         * Formats one report as task, status and reason in parentheses.
         */
        private fun chainLink(entry: Map.Entry<String, ExecutionReport>): CharSequence {
            val (task, report) = entry
            return "$task:${report.status}${report.reason?.let { "($it)" } ?: ""}"
        }

        /**
         * An operation's standing, with a call-off only on WITHDRAW. STEADY is used for operations
         * with nothing to weigh.
         */
        private data class AttackMeasure(val standing: OperationStanding, val callOff: CallOff? = null) {
            companion object {
                val STEADY = AttackMeasure(OperationStanding.STEADY)
            }
        }

        /** Where a bound began: its turn, the game time it started, each man's leg count then, and the team. */
        private class BoundState(
            val turn: BoundTurn,
            val startedAt: Long,
            val legsAtStart: Map<UUID, Int>,
            val team: AgentId,
        )
    }
}

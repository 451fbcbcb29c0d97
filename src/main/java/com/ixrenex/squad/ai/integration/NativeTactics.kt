package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationView
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.AttackPhase
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.RideSeat
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

object NativeTactics {
    private const val FIRE_POST_REACH = 36.0
    private const val MAX_REFUSED_RISES = 8
    private const val FRONT_RISE_TICKS = 100L
    private const val CLOSE_DUTY_LOG_TICKS = 100L
    private const val SEAT_CHECK_TICKS = 20L
    private const val AREA_THREAT_RADIUS = 128.0
    private const val AREA_HOLD_RADIUS = 48.0
    private const val SHOOTER_RADIUS = 72.0
    private val HEIGHT_ROLES = setOf(NpcClass.MACHINE_GUNNER, NpcClass.SNIPER)
    internal val MANOEUVRE_ROLES = setOf(NpcClass.RIFLEMAN, NpcClass.GRENADIER, NpcClass.SHOTGUNNER)
    private const val FIRE_PAUSE_TICKS = 60L
    private const val NO_TARGET_PAUSE_TICKS = 10L
    private val LEG_RULES = setOf("move_to_front", "retreat_bound")
    private const val BOUND_TURN_TICKS = 300L
    private const val RETREAT_BOUND_TURN_TICKS = 100L
    private const val SUPPORT_STALL_TICKS = 100L
    private const val COVER_STALL_TICKS = 600L
    private const val FAILURE_MEMORY_TICKS = 200L
    private const val CROWDING_CHECK_TICKS = 10L
    private const val CROWDING_RELEASE = 0.5
    private const val REGROUP_MIN_MEN = 4
    private const val REGROUP_MIN_SCATTERED = 2
    private const val MAX_FORCE_RATIO = 4.0
    private const val FORCE_STEP = 0.5
    private const val AMMO_STEP = 0.25
    private const val HEALTH_STEP = 0.2
    private const val DISTANCE_STEP = 32.0
    private const val LIGHT_STEP = 0.25
    private const val SECONDS_STEP = 10.0
    private const val ARMOURED_MEN = 3.0
    private const val MAX_OBJECTIVE_DISTANCE = 160.0
    private const val MAX_LIGHT = 15.0
    private const val TICKS_PER_SECOND = 20.0
    private const val MAX_SINCE_CONTACT = 40.0
    private const val UNDER_FIRE_TICKS = 200L
    private const val RETREAT_CONTACT_TICKS = 40L
    private const val ENEMY_ABOVE_TICKS = 200L
    private const val REGROUP_MAX_TICKS = 400L
    private const val REGROUP_COOLDOWN_TICKS = 600L
    private const val REGROUP_PULLBACK = 12.0
    private const val FLANK_BLOCK_TICKS = 600L
    private const val FLANK_BLOCK_FAILURES = 3
    private const val SUPPORT_FIRE_TICKS = 40
    private const val EYE_HEIGHT = 1.6
    /** Planner state per server level. */
    private val worlds = HashMap<ServerLevel, World>()
    internal var planResultObserver: ((AgentLevel) -> Unit)? = null
    private val GROUND = setOf(
        NpcClass.RIFLEMAN,
        NpcClass.SHOTGUNNER,
        NpcClass.MACHINE_GUNNER,
        NpcClass.SNIPER,
        NpcClass.GRENADIER,
        NpcClass.MEDIC,
        NpcClass.DRONE_OPERATOR,
        NpcClass.SCOUT)
    private const val ENGAGER_TICKS = 40L
    private const val WITHDRAW_DISTANCE = 80.0
    private const val ASSAULT_RANGE = 48.0
    private const val INTEL_RADIUS = 48.0
    private const val SAME_BEARING = 1e-06

    /**
     * Creates the level's planner on first use and casts without checking, so calling it for an
     * NPC whose level is not a ServerLevel throws ClassCastException.
     */
    private fun world(npc: NpcEntity): World =
        worlds.getOrPut(npc.level() as ServerLevel) { World(npc.level() as ServerLevel) }

    /**
     * Only NPCs that a squad plan, a support role or their own root accounts for reach the
     * planner; all others are skipped entirely.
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

    private fun answersFireAlone(npc: NpcEntity): Boolean =
        npc.isSuppressed || npc.holds(NpcActivity.DUG_IN)

    private fun supports(npc: NpcEntity): Boolean =
        crewed(npc) || aircrew(npc) || operatesDrone(npc)

    fun operatesDrone(npc: NpcEntity): Boolean = DroneWorld.operates(npc)

    fun keepFlying(npc: NpcEntity) {
        world(npc).keepFlying(npc)
    }

    fun aircrew(npc: NpcEntity): Boolean = AirRoster.aircrew(npc)

    fun drivesTank(npc: NpcEntity): Boolean = TankRoster.atWheel(npc)

    /**
     * Only a mortar man on foot counts as crewed.
     */
    fun crewed(npc: NpcEntity): Boolean =
        npc.vehicle == null && npc.npcClass == NpcClass.MORTAR

    /**
     * Requires all three: on foot, a ground class, and a current squad.
     */
    fun planned(npc: NpcEntity): Boolean =
        npc.vehicle == null && GROUND.contains(npc.npcClass) && npc.currentSquad() != null

    fun tick(npc: NpcEntity) {
        world(npc).tick(npc)
    }

    fun keepAloft(npc: NpcEntity) {
        world(npc).keepAloft(npc)
    }

    fun spacing(npc: NpcEntity): Double = world(npc).spacing(npc)

    /**
     * Refreshes before reading so the action reflects the current plan; an action whose intent
     * does not command movement yields null, just as an unplanned NPC does.
     */
    fun assignment(npc: NpcEntity): NativeAssignment? {
        if (!planned(npc)) return null
        refresh(npc)
        return world(npc).actions[npc.uuid]?.takeIf { it.intent.commandsMovement }?.assignment
    }

    /**
     * Read-only accessors like this one look the level up without creating its planner, so before
     * any refresh or tick they report null, zero or false.
     */
    internal fun teamOf(npc: NpcEntity): AgentId? =
        worlds[npc.level()]?.teamOf(AgentId(AgentLevel.NPC, npc.uuid))

    internal fun slotsWithoutSight(level: ServerLevel, members: Collection<UUID>): Int =
        worlds[level]?.slotsWithoutSight(members) ?: 0

    fun ownsLook(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.actions?.get(npc.uuid)?.ownsLook ?: false

    /**
     * Ticks the planner on every query, so asking this question also advances planning state for
     * the NPC.
     */
    fun ownsMovement(npc: NpcEntity): Boolean {
        tick(npc)
        return movable(npc) && (assignment(npc) != null || world(npc).engages(npc))
    }

    /**
     * Engagement is recorded only for NPCs on foot; mounted ones are ignored.
     */
    fun engaging(npc: NpcEntity) {
        if (npc.vehicle == null) world(npc).engaging(npc)
    }

    fun travelling(npc: NpcEntity): Boolean = worlds[npc.level()]?.travelling(npc) ?: false

    /**
     * Unlike world(), the safe cast means a non-server level yields false here instead of
     * throwing.
     */
    fun onSupplyTrip(npc: NpcEntity): Boolean =
        (npc.level() as? ServerLevel)?.let { worlds[it]?.supplies?.onTrip(npc) == true } ?: false

    fun stationOf(npc: NpcEntity): UUID? = worlds[npc.level()]?.stationOf(npc)

    fun seatOf(npc: NpcEntity): RideSeat? = worlds[npc.level()]?.seatOf(npc)

    fun holdsPace(npc: NpcEntity, vehicle: Vec3, destination: Vec3): Boolean =
        worlds[npc.level()]?.holdsPace(npc, vehicle, destination) ?: false

    fun walks(npc: NpcEntity): Boolean = worlds[npc.level()]?.walks(npc) ?: false

    fun seatRefused(npc: NpcEntity, vehicle: UUID) {
        worlds[npc.level()]?.seatRefused(npc, vehicle)
    }

    /**
     * True only when the NPC's duty rule is exactly "retreat_settled"; a null rule gives false.
     */
    fun settledAtRally(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.dutyRule(npc.uuid) == "retreat_settled"

    fun dutyRule(npc: NpcEntity): String? = worlds[npc.level()]?.dutyRule(npc.uuid)

    fun hasAgent(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.agents?.containsKey(AgentId(AgentLevel.NPC, npc.uuid)) ?: false

    /**
     * An NPC without a squad drops the sound, since it is recorded per squad.
     */
    fun heard(npc: NpcEntity, at: Vec3, walk: Boolean = false) {
        val squad = npc.squadId ?: return
        world(npc).heard(squad, point(at), npc.level().gameTime, walk)
    }

    fun scouting(npc: NpcEntity): Boolean =
        worlds[npc.level()]?.actions?.get(npc.uuid)?.intent?.duty == CombatDuty.SEARCH

    /**
     * Does nothing when the NPC has no current action; otherwise it stamps the request with the
     * level's game time.
     */
    fun reposition(npc: NpcEntity) {
        world(npc).actions[npc.uuid]?.requestFireRecovery(npc.level().gameTime)
    }

    fun reinforcementPoint(npc: NpcEntity): Point3? = npc.squadId?.let {
        worlds[npc.level()]?.reinforcementPoint(it)
    }

    fun operation(npc: NpcEntity): OperationView? = npc.currentSquad()?.let {
        world(npc).operations.operationOf(it.id)
    }

    fun operationOf(level: ServerLevel, squad: UUID): OperationView? = worlds[level]?.operations?.operationOf(squad)

    /**
     * A missing operation counts as zero members, so only an operation with at least two members
     * is coordinated.
     */
    fun coordinated(npc: NpcEntity): Boolean =
        (operation(npc)?.members?.size ?: 0) > 1

    fun attackPhase(npc: NpcEntity): AttackPhase? =
        operation(npc)?.let { world(npc).attackPhase(it.id) }

    fun strategy(level: ServerLevel, squad: UUID): CombatStrategy? = worlds[level]?.strategyOf(squad)

    fun approach(level: ServerLevel, squad: UUID): SquadApproach? = worlds[level]?.approachOf(squad)

    fun boundTurn(level: ServerLevel, squad: UUID): Int? = worlds[level]?.boundTurnOf(squad)

}

package com.ixrenex.squad.ai.integration;

import com.ixrenex.squad.ai.coordination.ArrivalReport;
import com.ixrenex.squad.ai.coordination.AssignmentTicket;
import com.ixrenex.squad.ai.coordination.CommandBatch;
import com.ixrenex.squad.ai.coordination.EntryArea;
import com.ixrenex.squad.ai.coordination.ObjectiveKey;
import com.ixrenex.squad.ai.coordination.OperationRegistry;
import com.ixrenex.squad.ai.coordination.ParticipantRole;
import com.ixrenex.squad.ai.coordination.Point3;
import com.ixrenex.squad.ai.coordination.SquadParticipant;
import com.ixrenex.squad.ai.coordination.TacticalOrder;
import com.ixrenex.squad.ai.planning.AgentId;
import com.ixrenex.squad.ai.planning.AgentLevel;
import com.ixrenex.squad.ai.planning.PlanningAgent;
import com.ixrenex.squad.ai.tactics.ApproachSectors;
import com.ixrenex.squad.ai.tactics.ArcStall;
import com.ixrenex.squad.ai.tactics.AreaControlClock;
import com.ixrenex.squad.ai.tactics.AreaControlTask;
import com.ixrenex.squad.ai.tactics.AttackProgress;
import com.ixrenex.squad.ai.tactics.AttackRoles;
import com.ixrenex.squad.ai.tactics.ClosingPost;
import com.ixrenex.squad.ai.tactics.CombatSituation;
import com.ixrenex.squad.ai.tactics.CombatStrategy;
import com.ixrenex.squad.ai.tactics.CommandOutcome;
import com.ixrenex.squad.ai.tactics.FireTeams;
import com.ixrenex.squad.ai.tactics.OperationMission;
import com.ixrenex.squad.ai.tactics.OperationStanding;
import com.ixrenex.squad.ai.tactics.PositionIntent;
import com.ixrenex.squad.ai.tactics.SquadAlarms;
import com.ixrenex.squad.ai.tactics.SquadApproach;
import com.ixrenex.squad.ai.tactics.SquadMission;
import com.ixrenex.squad.ai.tactics.TacticalDomain;
import com.ixrenex.squad.ai.tactics.TeamMission;
import com.ixrenex.squad.combat.DebugFlags;
import com.ixrenex.squad.combat.LogGroup;
import com.ixrenex.squad.combat.SquadAreas;
import com.ixrenex.squad.combat.tactics.AttackStrength;
import com.ixrenex.squad.combat.tactics.TacticalSnapshot;
import com.ixrenex.squad.combat.tactics.TacticalSnapshotCollector;
import com.ixrenex.squad.entity.NpcEntity;
import com.ixrenex.squad.entity.ai.MandatoryRule;
import com.ixrenex.squad.experience.ExperienceAwards;
import com.ixrenex.squad.npc.NpcClass;
import com.ixrenex.squad.squad.SquadManager;
import com.ixrenex.squad.squad.SquadOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;
import kotlin.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the squad, team and soldier planning agents of the native tactics.
 */
object NativeTactics {
    private val GROUND: Set<NpcClass> = emptySet()

    /**
     * Holds all per-squad, per-operation and per-actor tactical state between refreshes.
     */
    private class World(
        private val level: ServerLevel,
        private val pendingDeaths: HashMap<UUID, PendingDeath>,
        private val agents: LinkedHashMap<AgentId, PlanningAgent>,
        private val armour: HashMap<UUID, ArmourState>,
        private val cover: HashMap<UUID, CoverState>,
        private val roofs: RoofSearch,
        private val crowding: HashMap<UUID, Pair<Long, Boolean>>,
        private val engageStates: HashMap<UUID, EngageState>,
        private val engageBands: HashMap<UUID, EngageBands>,
        private val grenades: GrenadeChoice,
        private val medics: MedicCare,
        private val selfCare: SelfTreatCare,
        private val supplies: SupplyCare,
        private val recon: ReconWatch,
        private val suspendedBy: HashMap<UUID, MandatoryRule>,
        private val fireSupport: FireSupportWorld,
        private val air: AirWorld,
        private val tanks: TankWorld,
        private val drones: DroneWorld,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val sharedViews: HashMap<UUID, TacticalSnapshot>,
        private val fireTeams: HashMap<UUID, FireTeams>,
        private val teamViews: HashMap<UUID, Pair<Long, Map<AgentId, List<UUID>>>>,
        private val manoeuvreTeams: HashMap<UUID, AgentId>,
        private val children: HashMap<AgentId, Set<AgentId>>,
        private val areaClocks: HashMap<UUID, AreaControlClock>,
        private val areaObservedAt: HashMap<UUID, Long>,
        private val areaTraces: HashMap<UUID, String>,
        private val areaOccupied: HashMap<UUID, Boolean>,
        private val attacks: HashMap<UUID, AttackProgress>,
        private val sectors: HashMap<UUID, ApproachSectors<SectorGroup>>,
        private val arcStalls: HashMap<UUID, ArcStall>,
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
        private val unverified: HashMap<UUID, Map<UUID, Vec3>>,
        private val unverifiedSeen: HashMap<UUID, Map<UUID, Long>>,
        private val alarms: HashMap<UUID, SquadAlarms>,
        private val retiredAssignments: ArrayList<AssignmentTicket>,
        private val knownOrders: HashMap<UUID, Int>,
        private val missions: HashMap<UUID, SquadMission>,
        private val strategies: HashMap<UUID, Pair<CombatStrategy, Long>>,
        private val seenStrategies: HashMap<UUID, CombatStrategy>,
        private val situations: HashMap<UUID, CombatSituation>,
        private val approaches: HashMap<UUID, SquadApproach>,
        private val flankable: HashSet<UUID>,
        private val flankBlockedAt: HashMap<UUID, Long>,
        private val boundTurns: HashMap<UUID, BoundState>,
        private val coverStalls: HashMap<UUID, Long>,
        private val rallies: HashMap<UUID, Point3>,
        private val lastHits: HashMap<UUID, Long>,
        private val closeContacts: HashMap<UUID, Long>,
        private val journeys: HashMap<UUID, Int>,
        private val fought: HashMap<UUID, Int>,
        private val contactStops: HashMap<UUID, Int>,
    ) {
        private var nextStationCheck = 0L

        // Rebuilds snapshots, turns new orders into operation commands, reports arrivals, drives
        // the planning agents and prunes state for anything no longer active.
        fun refresh(reference: NpcEntity) {
            // A call made while a refresh is running returns at once. The flag is cleared in the
            // finally block, so an exception cannot leave later refreshes blocked.
            if (refreshing) return
            val now = level.gameTime
            val squad = reference.currentSquad()
            // Between observations only a changed order of the reference's squad forces a refresh.
            if (now < nextObservation && (squad == null || knownOrders[squad.id] == squad.orderStamp)) return
            refreshing = true
            try {
                // The next scheduled refresh is 10 ticks away; for example, a refresh at tick 100
                // holds until 110 unless the squad's order changes.
                nextObservation = now + 10L
                sharedViews.clear()
                val manager = SquadManager.get(level)
                // Targets count as destroyed only if their pending death was not cancelled and the
                // entity is dead or dying. The map is cleared right after, so each death is used
                // by one refresh only.
                val destroyedTargets = pendingDeaths.filterValues { !it.cancelled() && it.entity.isDeadOrDying }.keys.toSet()
                pendingDeaths.clear()
                val loaded = manager.all().mapNotNull { saved ->
                    val npcs = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                        .filter { it.isAlive && it.vehicle == null && it.npcClass in GROUND && it.squadId == saved.id }
                    // Squads without a qualifying member are left out, so every loaded entry has a
                    // non-empty list and npcs.first() below always has an element.
                    npcs.takeIf { it.isNotEmpty() }?.let { saved to it }
                }
                val activeIds = loaded.mapTo(HashSet()) { it.first.id }
                fireSupport.roster.collect(now)
                air.roster.collect()
                tanks.roster.collect()
                // These records hold the order stamp they were made under. They are dropped when
                // the squad's stamp changes or the squad no longer exists, since a missing squad
                // gives null, which never equals a stamp.
                journeys.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                fought.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                contactStops.entries.removeIf { (id, stamp) -> manager.get(id)?.orderStamp != stamp }
                // Journeys are rebuilt before the seat maps are trimmed to them, so seat
                // bookkeeping only survives for squads that still have a journey.
                manager.all().forEach(::journey)
                seatsDue.keys.retainAll(journeys.keys)
                seatChecks.keys.retainAll(journeys.keys)
                rides.entries.removeIf { (rider, _) -> level.getEntity(rider) == null }
                journeys.keys.mapNotNull(manager::get).forEach { seats(it, now) }
                // Weapon stations are checked at most every 20 ticks.
                if (now >= nextStationCheck) {
                    nextStationCheck = now + 20L
                    weaponStations(manager)
                }
                // Squads known only to the support rosters are commanded without a ground
                // snapshot.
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
                    // Only a squad the manager no longer knows loses its known order stamp and
                    // operation link. A squad that merely has no grounded members keeps them, so
                    // its order is not reissued when it lands again.
                    if (manager.get(id) == null) {
                        knownOrders.remove(id)
                        operations.detach(id)
                    }
                }
                loaded.forEach { (saved, npcs) ->
                    var view = TacticalSnapshotCollector.collect(saved, level, npcs, npcs.first())
                    // A true result from the strength update means the first snapshot is stale, so
                    // it is collected again before being stored.
                    if (AttackStrength.update(saved, level, view)) {
                        view = TacticalSnapshotCollector.collect(saved, level, npcs, npcs.first())
                    }
                    snapshots[saved.id] = view
                    saved.tactics.snapshot = view
                    // An attack on an entity that has just died completes and falls back to defending in place.
                    val goal = saved.command?.goal as? ObjectiveKey.Entity
                    // Completion requires an active outcome, so a target's death completes the
                    // command only once even if the squad is seen again.
                    if (saved.order == SquadOrder.ATTACK && goal?.id in destroyedTargets && saved.commandOutcome == CommandOutcome.ACTIVE) {
                        ExperienceAwards.objective(level.server, saved)
                        manager.completeCommand(saved.id, "target_destroyed")
                        manager.setOrder(saved.id, SquadOrder.DEFEND)
                        manager.setObjective(level, saved.id, BlockPos.containing(view.center))
                    }
                }
                val commanded = loaded.mapTo(ArrayList()) { it.first } + supportOnly
                val issued = commanded.filter { knownOrders[it.id] != it.orderStamp }
                // Squads sharing a command, or failing that a tactical operation, and the same
                // order form one batch. A squad with neither is grouped by its own id.
                issued.groupBy { saved -> (saved.command?.id ?: saved.tacticalOperation ?: saved.id) to (saved.order) }
                    .forEach { (key, commandGroup) ->
                        val saved = commandGroup.firstOrNull { it.id in activeIds } ?: commandGroup.first()
                        val view = snapshots[saved.id]
                        // With no center from the snapshot or any support roster, the group is
                        // skipped before its stamps are recorded, so the same order is retried on
                        // the next refresh.
                        val center = view?.center ?: fireSupport.roster.center(saved.id) ?: air.roster.center(saved.id) ?: tanks.roster.center(saved.id) ?: return@forEach
                        val objective = saved.tacticalObjective ?: saved.objective ?: BlockPos.containing(view?.home ?: center)
                        // An attack admits squads from 80 blocks around the objective, any other
                        // order from 32; the entry area's last value is 16.
                        val effectiveRadius = if (saved.order == SquadOrder.ATTACK) 80.0 else 32.0
                        val participants = commandGroup.map { member ->
                            SquadParticipant(
                                member.id,
                                member.owner,
                                member.faction.name,
                                level.dimension().location().toString(),
                                member.orderStamp,
                                if (member.id in activeIds) ParticipantRole.GROUND else ParticipantRole.SUPPORT,
                            )
                        }
                        val identity = "$key:${commandGroup.joinToString { it.id.toString() + '@' + it.orderStamp }}"
                        // An active command for the same order keeps its goal; otherwise the objective block is the goal.
                        val goal = saved.command?.goal?.takeIf {
                            // The existing goal is kept only while the command is active and was
                            // issued for the same tactical order; otherwise the objective block
                            // becomes an area goal.
                            saved.commandOutcome == CommandOutcome.ACTIVE && saved.command?.order == saved.order.tactical()
                        }
                            ?: ObjectiveKey.Area(
                                saved.objectiveDimension?.location()?.toString() ?: level.dimension().location().toString(),
                                objective.x,
                                objective.y,
                                objective.z,
                            )
                        val batch = CommandBatch(
                            UUID.nameUUIDFromBytes(identity.toByteArray()),
                            saved.owner,
                            saved.order.tactical(),
                            goal,
                            participants,
                            now,
                            EntryArea(objective.center.point(), effectiveRadius, 16.0),
                        )
                        val accepted = operations.command(batch)
                        DebugFlags.log(LogGroup.ORDER, "[htn] event=operation_command principal={} squads={} order={} objective={} result={}", saved.owner, participants.map { it.id }, saved.order, goal, accepted)
                        // Record the handled order stamp and drop the members' duties from the previous order.
                        commandGroup.forEach {
                            // The stamp is recorded whether or not the registry accepted the
                            // batch, so a refused order is not resubmitted until the squad's stamp
                            // changes again.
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
                loaded.forEach { (saved) ->
                    val pending = operations.pending(saved.id) ?: return@forEach
                    val view = snapshots.getValue(saved.id)
                    val operation = operations.operation(pending.operation)
                    val mission = operation?.takeIf { it.order != TacticalOrder.ATTACK }
                    // Area control applies only to non-attack operations, and only while the
                    // squad's center is horizontally within the assigned area's radius.
                    val areaControlled = mission != null && SquadAreas.assigned(level, saved.id)?.let {
                        view.center.subtract(it.center).horizontalDistance() <= it.request.radius
                    } == true
                    // The front is the ready member horizontally closest to the entry point. It is
                    // null with no operation or no ready member, and the report then falls back to
                    // the squad center.
                    val front = if (operation == null) null else view.members.filter { it.ready }
                        .minByOrNull { it.position.point().horizontalDistanceSquared(operation.entry.center) }?.position
                    operations.arrive(
                        ArrivalReport(
                            saved.id,
                            saved.orderStamp.toLong(),
                            pending.operation,
                            now,
                            if (areaControlled) mission!!.entry.center else (front ?: view.center).point(),
                            !view.grenade,
                            view.members.any { it.ready },
                        ),
                        now,
                    )
                }
                // Views cached while handling orders and arrivals are dropped again before the
                // agents plan.
                sharedViews.clear()
                val roots = HashSet<AgentId>()
                val desiredAgents = HashSet<AgentId>()
                // A squad outside any operation is its own root, keyed by its own id.
                commanded.groupBy { operations.operationOf(it.id)?.id ?: it.id }.forEach { (operation, members) ->
                    val ground = members.filter { it.id in activeIds }
                    // Without grounded squads the operation is not measured and is treated as
                    // steady.
                    val measure = if (ground.isEmpty()) AttackMeasure.STEADY else measure(operation, now)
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
                    val agent = AgentId(AgentLevel.OPERATION, operation)
                    roots.add(agent)
                    desiredAgents.add(agent)
                    // The children tree runs operation to squads, squad to teams plus fire-support
                    // crews, aircraft and tanks, and team to the acting members.
                    children[agent] = missions.mapTo(HashSet(), SquadMission::agent)
                    missions.forEach { mission ->
                        children[mission.agent] = mission.teams.mapTo(HashSet(), TeamMission::agent) +
                            mission.support.map { it.agent } + mission.air.map { it.agent } + mission.tanks.map { it.agent }
                        desiredAgents.add(mission.agent)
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
                    val engaging = if (measure.callOff != null) emptyList() else ground.filter {
                        // Squads still waiting to arrive for an operation are not counted as
                        // engaging.
                        it.order == SquadOrder.ATTACK && it.commandOutcome == CommandOutcome.ACTIVE &&
                            operations.pending(it.id) == null
                    }
                    // The first attacking squad's area goal, or its objective when it has no command.
                    val first = engaging.firstOrNull()
                    val objectiveKey = first?.command?.goal as? ObjectiveKey.Area
                        ?: first?.objective?.takeIf { first?.command == null }?.let {
                            ObjectiveKey.Area(level.dimension().location().toString(), it.x, it.y, it.z)
                        }
                    // Only an area in this dimension gets an area-control task.
                    val secure = if (objectiveKey != null && objectiveKey.dimension == level.dimension().location().toString()) {
                        val task = AreaControlTask(
                            operation,
                            Point3(objectiveKey.x + 0.5, objectiveKey.y.toDouble(), objectiveKey.z + 0.5),
                            engaging.associate { it.id to commandToken(it) },
                        )
                        observeArea(task, engaging, now)
                        task
                    } else {
                        null
                    }
                    val roles = if (secure != null) {
                        attackRoles(operation, secure, engaging, now, holding)
                    } else {
                        // Without an area task the attack progress and bound traces for this
                        // operation are discarded.
                        attacks.remove(operation)
                        boundTraces.remove(operation)
                        AttackRoles.NONE
                    }
                    ensure(agent).command(
                        operation,
                        TacticalDomain.OPERATION.call(
                            OperationMission(missions, secure, roles, measure.callOff, holding),
                        ),
                        facts(agent, now),
                    )
                }
                // Operation agents that were not rooted in this refresh are cancelled and all
                // their per-operation state is removed.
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
                commandCrews(now, desiredAgents)
                commandAircraft(now, desiredAgents)
                commandLoneOperators(now, desiredAgents)
                commandLoneRoots(now, desiredAgents)
                withdrawDiscovered()
                commandEngagers(now, desiredAgents)
                // The command passes above add to desiredAgents, so agents are dropped only after
                // all of them have run.
                agents.keys.filter { it !in desiredAgents }.forEach {
                    DebugFlags.log(LogGroup.ORDER, "[htn] actor={} level={} event=agent_dropped reason=actor_not_active", it.id, it.level)
                    agents.remove(it)?.cancel(now, "actor_not_active")
                }
                fireSupport.sweep(desiredAgents)
                air.sweep()
                tanks.sweep()
                drones.sweep()
                children.keys.removeIf { it !in desiredAgents }
                // Per-actor records go once their actor is no longer a desired agent.
                failures.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                roofFailures.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                // Armour state also goes when its vehicle is gone or removed; a null vehicle makes
                // the check true.
                armour.entries.removeIf { (id, state) -> desiredAgents.none { it.id == id } || state.vehicle?.isRemoved != false }
                // Cover records expire 60 ticks after they were taken.
                cover.entries.removeIf { (id, record) -> desiredAgents.none { it.id == id } || level.gameTime - record.at > 60 }
                engageStates.entries.removeIf { (id, _) -> desiredAgents.none { it.id == id } }
                engageBands.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                crowding.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                roofs.keep { id -> desiredAgents.any { it.id == id } }
                grenades.keep { id -> desiredAgents.any { it.id == id } }
                medics.keep { id -> desiredAgents.any { it.id == id } }
                selfCare.keep { id -> desiredAgents.any { it.id == id } }
                supplies.keep({ level.getEntity(it) != null }, { id -> desiredAgents.any { it.id == id } })
                suspendedBy.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                allocationOrigins.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                formationDuties.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                plannedContact.keys.removeIf { id -> desiredAgents.none { it.id == id } }
                arcing.removeIf { id -> desiredAgents.none { it.id == id } }
                offArc.removeIf { id -> desiredAgents.none { it.id == id } }
                // These maps are keyed by squad and are only dropped once the manager no longer
                // knows the squad.
                fireTeams.keys.removeIf { manager.get(it) == null }
                teamViews.keys.removeIf { manager.get(it) == null }
                manoeuvreTeams.keys.removeIf { manager.get(it) == null }
                knownOrders.keys.filter { manager.get(it) == null }.forEach {
                    knownOrders.remove(it)
                    operations.detach(it)
                }
                manoeuvres.keys.removeIf { manager.get(it) == null }
                // Retired assignments are removed from the ledger once per refresh, then the list
                // is emptied.
                retiredAssignments.forEach(ledger::forget)
                retiredAssignments.clear()
            } finally {
                refreshing = false
            }
        }
    }
}

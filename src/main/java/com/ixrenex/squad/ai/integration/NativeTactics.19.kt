package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AttackPhase
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.DutyChoice
import com.ixrenex.squad.ai.tactics.DutyDecision
import com.ixrenex.squad.ai.tactics.DutyInputs
import com.ixrenex.squad.ai.tactics.FormationActor
import com.ixrenex.squad.ai.tactics.FrontProposal
import com.ixrenex.squad.ai.tactics.FrontSector
import com.ixrenex.squad.ai.tactics.HeldDuty
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.MemberDuties
import com.ixrenex.squad.ai.tactics.OperationFront
import com.ixrenex.squad.ai.tactics.OperationTactics
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.PostRequirements
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.ai.tactics.RuledDuty
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.TeamMission
import com.ixrenex.squad.ai.tactics.UnverifiedContacts
import com.ixrenex.squad.ai.tactics.WantedPost
import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FollowFormation
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.RetreatSmoke
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.combat.SquadFormation
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.hypot

object NativeTactics {
    /**
     * Per-level tactical state: the maps below carry the combat bookkeeping of
     * squads, members and operations from one tick to the next.
     */
    @Suppress("LongParameterList")
    private class World(
        private val level: ServerLevel,
        private val actions: HashMap<UUID, NativePositionAction>,
        private val cover: HashMap<UUID, CoverState>,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val attacks: HashMap<UUID, AttackProgress>,
        private val arcStalls: HashMap<UUID, ArcStall>,
        private val flankTraces: HashMap<UUID, Int>,
        private val slotSights: HashMap<UUID, SlotSight>,
        private val sectorsHeld: HashMap<UUID, Boolean>,
        private val arcing: HashSet<UUID>,
        private val offArc: HashSet<UUID>,
        private val unverified: HashMap<UUID, MutableMap<UUID, Vec3>>,
        private val unverifiedSeen: HashMap<UUID, MutableMap<UUID, Long>>,
        private val reinforcementFire: HashMap<UUID, Long>,
        private val reinforcementEngaged: HashMap<UUID, Boolean>,
        private val reinforcementPoints: HashMap<UUID, Pair<UUID, Point3>>,
        private val missions: HashMap<UUID, SquadMission>,
        private val strategies: HashMap<UUID, Pair<CombatStrategy, Long>>,
        private val seenStrategies: HashMap<UUID, CombatStrategy>,
        private val situations: HashMap<UUID, CombatSituation>,
        private val lastHits: HashMap<UUID, Long>,
        private val closeContacts: HashMap<UUID, Long>,
        private val journeys: HashMap<UUID, Int>,
        private val reconProgress: HashMap<UUID, ReconProgress>,
        private val intelHolds: HashMap<UUID, Pair<Int, Point3>>,
        private val crossings: WaterCrossings,
        private val retreatSmoke: RetreatSmoke,
        private val lastAbove: HashMap<UUID, Long>,
        private val regroupEnds: HashMap<UUID, Long>,
        private val followBeats: HashMap<UUID, Long>,
        private val allocationOrigins: HashMap<UUID, Point3>,
        private val formationDuties: HashMap<UUID, CombatDuty>,
        private val plannedContact: HashMap<UUID, Vec3?>,
        private val dutyRules: HashMap<UUID, HeldDuty>,
        private val closeDuties: HashMap<UUID, Long>,
        private val failures: HashMap<UUID, LocalPositionFailure>,
    ) {
        /**
         * Lays out the duties of every member across all squads of one operation
         * and stores the resulting mission of each squad.
         */
        private fun layout(
            squads: List<Squad>,
            now: Long,
            holding: Boolean,
        ): List<SquadMission> {
            // Every squad must have a combat view. Contacts seen within the last 200 ticks count,
            // and one seen by several squads is kept once.
            val seen =
                squads
                    .flatMap { combatView(it.id)!!.contacts }
                    .filter { now - it.seenAt <= 200L }
                    .distinctBy { it.id }
            // Sorted by id, so member order does not depend on squad order.
            val tacticalMembers =
                squads
                    .flatMap { snapshots.getValue(it.id).members }
                    .sortedBy { it.id }
            // Only a single squad with a pending operation is treated as a reinforcement.
            val reinforcement = squads.singleOrNull()?.takeIf { operations.pending(it.id) != null }
            // a reinforcement on its way ignores contacts until it is engaged
            val marching =
                reinforcement != null &&
                    !reinforcementEngaged(reinforcement.id, seen, tacticalMembers, now)
            val contacts = if (marching) emptyList() else seen
            // Reinforcement bookkeeping is cleared as soon as the squads are no longer a lone
            // reinforcement.
            if (reinforcement == null) {
                for (squad in squads) {
                    reinforcementFire.remove(squad.id)
                    reinforcementEngaged.remove(squad.id)
                    reinforcementPoints.remove(squad.id)
                }
            }
            val center =
                Vec3(
                    tacticalMembers.map { it.position.x }.average(),
                    tacticalMembers.map { it.position.y }.average(),
                    tacticalMembers.map { it.position.z }.average(),
                )
            val focus = contacts.maxByOrNull { it.priority }?.position
            // squads must not be empty. Squads outside an operation key their shared state by the
            // first squad's id.
            val operation = operations.operationOf(squads.first().id)?.id ?: squads.first().id
            val remembered = unverified.getOrPut(operation) { LinkedHashMap() }
            val rememberedSeen = unverifiedSeen.getOrPut(operation) { HashMap() }
            // Remembered positions are overwritten with the latest sighting and are not removed
            // here.
            for (contact in contacts) {
                remembered[contact.id] = contact.position
                rememberedSeen[contact.id] = now
            }
            // A lambda, so the anchor is only worked out when a caller needs it.
            val inspectAnchor = {
                UnverifiedContacts.inspectAnchor(
                    currentAreaTask(operation)?.objective,
                    squads.first().objective?.let { point(Vec3.atBottomCenterOf(it)) },
                    point(center),
                )
            }
            val activeAttack =
                squads
                    .firstOrNull { it.order == SquadOrder.ATTACK && it.commandOutcome == CommandOutcome.ACTIVE }
                    ?.objective
                    ?.let { point(Vec3.atBottomCenterOf(it)) }
            // Last tick's duties, read from the stored missions before they are replaced at the
            // end.
            val previousDuties =
                squads
                    .flatMap { missions[it.id]?.teams ?: emptyList() }
                    .flatMap { it.members }
                    .associate { it.actor.id to it.duty }
            val existingScouts = previousDuties.filterValues { it == CombatDuty.SEARCH }.keys
            val attacking = squads.all { it.order == SquadOrder.ATTACK }
            val busy = focus != null || marching
            val alarm = alarmToCheck(squads, existingScouts, busy, inspectAnchor, now)
            // remembered contacts are only inspected while every squad attacks
            val inspect =
                UnverifiedContacts.inspectTarget(
                    busy,
                    inspectAnchor,
                    if (attacking) remembered.values.map(::point) else emptyList(),
                    alarm,
                    activeAttack,
                )?.let(::native_)
            // defending squads and patrols without a route keep their loaded height roles in place
            val keepsSentries =
                squads
                    .filter {
                        it.order == SquadOrder.DEFEND ||
                            (it.order == SquadOrder.PATROL && !snapshots.getValue(it.id).hasPatrolRoute)
                    }.mapTo(HashSet()) { it.id }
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
            val actors =
                squads.flatMap { squad ->
                    snapshots.getValue(squad.id).members.map { tactical ->
                        // the origin is kept per member, except after a FOLLOW_ORDER duty
                        val intents = missions[squad.id]?.teams?.flatMap(TeamMission::members)
                        // After a FOLLOW_ORDER duty the stored origin is dropped, so the next
                        // allocation starts from where the member stands now.
                        if (intents?.firstOrNull { it.actor.id == tactical.id }?.duty ==
                            CombatDuty.FOLLOW_ORDER
                        ) {
                            allocationOrigins.remove(tactical.id)
                        }
                        val origin =
                            allocationOrigins.getOrPut(tactical.id) {
                                point(tactical.position)
                            }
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
            val enemies = contacts.map { point(it.position) }
            val bearings = approachBearings(operation, squads, focus != null)
            val objective = attackObjective(operation, squads)
            val proposals =
                if (bearings.isNotEmpty() && objective != null) {
                    val defenders = enemies.filter { OperationTactics.atObjective(it, objective) }
                    // Only men with a bearing are split into fronts; the rest are proposed around
                    // the focus below.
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
            // Kept so the next proposal can see each member's current duty.
            for ((id, front) in proposals) formationDuties[id] = front.duty

            // A rise is only sought while every squad attacks and there is a focus.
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
                    val boundPhase = attacks[operation]?.phase ?: AttackPhase.DEPLOY
                    // Arc waypoints are only handed out while the attack is deploying; men already
                    // bounding get none.
                    if (boundPhase != AttackPhase.DEPLOY) {
                        emptyMap()
                    } else {
                        val bounders =
                            attacks[operation]?.bounders.orEmpty()
                        tacticalMembers
                            .filterNot { it.id in bounders }
                            .mapNotNull { tactical ->
                                val bearing = bearings[tactical.id] ?: return@mapNotNull null
                                val post = proposals.getValue(tactical.id).anchor
                                val cornerface = post.x - objective.x
                                // The arc radius is the horizontal distance from the objective to
                                // the proposed post. An offset of 6 and 8 gives an arc of 10.
                                val cornerfaz = post.z - objective.z
                                // a man who missed his arc last tick gets some slack on it
                                val slack =
                                    if (tactical.id in offArc) Math.PI / 12 else 0.0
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
            // Taken before arcing is rewritten below, so a man who just left his arc still counts
            // as moving when his post is weighed.
            val wasArcing =
                tacticalMembers
                    .filter { it.id in arcing }
                    .mapTo(HashSet()) { it.id }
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
            sectorsHeld[operation] = held
            // Stall records of men no longer arcing are dropped before the arcing men are noted
            // again.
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
                        // Each note carries the remaining distance along the arc and the time of
                        // the member's last local position failure, if any.
                        arcStalls.getOrPut(operation) { ArcStall() }.note(
                            tactical.id,
                            toGo,
                            failures[tactical.id]?.failedAt,
                            now,
                        )
                    }
                // A lone squad marks a blocked flank; with several squads the blocked sectors are
                // refused for the whole operation.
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
            // put stores the new count before the comparison, so the count is updated even when
            // nothing is logged because there are no bearings.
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
            return squads.map { squad ->
                val current = snapshots.getValue(squad.id)
                if (current.incoming.isNotEmpty()) lastHits[squad.id] = now
                if (current.closeContact) closeContacts[squad.id] = now
                val retreating = squad.order == SquadOrder.RETREAT
                // a retreating squad counts as engaged only after a recent close contact
                val engaged =
                    if (retreating) {
                        // A retreating squad counts as engaged only within 40 ticks of its last
                        // close contact.
                        closeContacts[squad.id]?.let { now - it <= 40L } ?: false
                    } else {
                        focus != null
                    }
                // remembers when the focus was last well above the squad's centre
                if (focus == null) {
                    lastAbove.remove(squad.id)
                } else if (focus.y > current.center.y + 4) {
                    lastAbove[squad.id] = now
                }
                val still_facing =
                    squad.order == SquadOrder.ATTACK && (!holding || squad.barracks != null)
                val ledgeAbove =
                    focus != null &&
                        (lastAbove[squad.id]?.let { now - it <= 200L } ?: false)
                val incoming = current.incoming.isNotEmpty()
                // With 3 of 4 members fighting, remaining is 0.75. maxOf(1, ...) keeps an empty
                // squad from dividing by zero.
                val remaining = current.fighting.size.toDouble() / maxOf(1, current.members.size)
                // The share of men lost since the peak. With a peak of 8 and 6 left, loss is 0.25.
                // The denominator is never below the current size, so loss is never negative; an
                // empty squad with a peak scores 1.0.
                val loss = 1.0 - squad.members.size.toDouble() / maxOf(1, maxOf(current.peakStrength, squad.members.size))
                val fighting = current.fighting.isNotEmpty()
                val barracks = squad.barracks != null
                val recentlyHit = lastHits[squad.id]?.let { now - it <= 200L } ?: false
                val assessment = assess(squad, current, engaged, now)
                val situation =
                    CombatSituation(
                        engaged,
                        still_facing,
                        ledgeAbove,
                        incoming,
                        remaining,
                        loss,
                        fighting,
                        barracks,
                        recentlyHit = recentlyHit,
                        retreating = retreating,
                        assessment = assessment,
                    )
                val strategy = strategies[squad.id]?.first
                // A null strategy counts as kept and leaves seenStrategies untouched. Otherwise
                // put records the current strategy, and it counts as kept only when it matches the
                // one recorded last tick.
                val strategyKept = strategy == null || seenStrategies.put(squad.id, strategy) == strategy
                val oldIntents =
                    missions[squad.id]?.teams?.flatMap { it.members }?.associateBy { it.actor.id } ?: emptyMap()
                val entry =
                    if (marching && squad.order == SquadOrder.ATTACK) {
                        reinforcementPoint(squad.id, point(current.center))
                    } else {
                        null
                    }
                val following = squad.order == SquadOrder.FOLLOW
                val transit = journeys[squad.id] == squad.orderStamp
                val wet = crossings.crossing(squad, current.center, now)
                // No reconnaissance stage is followed while the squad is crossing water.
                val reconnoitre = reconStage(squad, point(reconCentre(current)), now)?.takeIf { !wet }
                val awaiting = awaitingIntel(squad, now)
                noteAssault(squad, current.incoming.isNotEmpty(), current.center, contacts.map { it.position })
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
                val leader = if (following) level.getPlayerByUUID(squad.owner) else null
                // A zero follow heading counts as no heading.
                val heading = squad.followHeading.takeIf { it != Vec3.ZERO }?.let { it.x to it.z }
                val intents =
                    current.members.mapIndexed { index, member ->
                        val man =
                            if (!following && !retreating) {
                                null
                            } else {
                                level.getEntity(member.id) as? NpcEntity
                            }
                        val leaderAt = leader?.position()?.let { point(it) }
                        val toLeader =
                            leaderAt?.let { hypot(member.position.x - it.x, member.position.z - it.z) } ?: 0.0
                        val waypoint = waypoints[member.id]
                        val proposal =
                            if (waypoint != null) {
                                FrontProposal(CombatDuty.MOVE, waypoint, null)
                            } else {
                                proposals.getValue(member.id)
                            }
                        val held1 = dutyRules[member.id]
                        // Rules win in this order: reinforcement entry (not while in transit),
                        // reconnaissance, waiting for intel, then the general duty choice.
                        val decision =
                            if (entry != null && !transit) {
                                DutyDecision(RuledDuty("reinforcement_entry", DutyChoice(CombatDuty.MOVE, entry)), null)
                            } else if (reconnoitre != null) {
                                val (stage, post) = reconnoitre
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
                                    36.0,
                                    12.0,
                                    held1,
                                    now,
                                )
                            }
                        val ruled = decision.ruled
                        // a rule that is kept keeps the time it was first chosen
                        dutyRules[member.id] =
                            HeldDuty(
                                ruled.rule,
                                ruled.choice,
                                held1?.takeIf { it.rule == ruled.rule }?.since ?: now,
                            )
                        // Lazy, so the evaluation is only described when one of the logs below
                        // uses it.
                        val weighed by lazy { decision.evaluation?.describe() ?: "hard" }
                        if (held1?.rule != ruled.rule) {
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
                        } else if (decision.evaluation?.close(0.05) == true) {
                            // The very negative default makes the first close call for a member
                            // always log; after that a close call logs at most once per 100 ticks.
                            if (now - (closeDuties[member.id] ?: -4611686018427387904L) >= 100L) {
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
                        val duty = ruled.choice.duty
                        val proposed = native_(ruled.choice.anchor)
                        val before = oldIntents[member.id]
                        val bounding = following && duty == CombatDuty.MOVE
                        val fallingBack = retreating && duty == CombatDuty.MOVE
                        // Bounding followers do not need cover, and falling-back members need
                        // neither cover nor shelter, so they keep moving.
                        val requireCover =
                            PostRequirements.cover(duty, situation.incoming) && !bounding && !fallingBack
                        val requireShelter = PostRequirements.shelter(duty, situation.incoming) && !fallingBack
                        // settled while the strategy holds and the focus stays near the planned contact
                        val settled =
                            strategyKept &&
                                (if (focus != null) focus.distanceTo(plannedContact[member.id] ?: focus) else 0.0) < 8.0
                        val moving =
                            waypoint != null || member.id in wasArcing || bounding ||
                                ruled.rule.startsWith("recon_") || ruled.rule == "intel_wait"
                        val byLegs = ruled.rule in LEG_RULES
                        val sightClearance =
                            slotSights[member.id]
                                ?.sighted
                                ?.takeIf { waypoint == null && it.post == proposal.anchor }
                                ?.clearance
                        // A previous intent that still fits the wanted post is reused whole. Then
                        // plannedContact below is not refreshed, so the contact stays the one the
                        // post was planned against.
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
                            val watch =
                                if (duty == CombatDuty.REAR_GUARD) {
                                    proposal.watch?.let(::native_)
                                } else if (duty == CombatDuty.SEARCH) {
                                    inspect
                                } else {
                                    focus
                                }
                            // Recorded only when a new intent is built, so settled measures focus
                            // drift since the last re-plan.
                            plannedContact[member.id] = focus
                            PositionIntent(
                                AgentId(AgentLevel.NPC, member.id),
                                duty,
                                point(member.position),
                                point(proposed),
                                watch?.let(::point),
                                requireCover,
                                requireShelter,
                                if (duty.heightPost) member.position.y - 2.0 else null,
                                searchTarget = if (duty == CombatDuty.SEARCH) inspect?.let(::point) else null,
                                clearance =
                                    sightClearance?.let {
                                        // A sighted post's clearance may lower the member's role
                                        // clearance but never raise it.
                                        minOf(it, CombatPositionSafety.clearance(member.role))
                                    } ?: CombatPositionSafety.clearance(member.role),
                                sightClearance = sightClearance,
                                ordered = bounding || transit || reconnoitre != null,
                                legs = byLegs,
                            )
                        }
                    }
                // logged at most once per 100 ticks while a following squad has a focus
                if (following && focus != null) {
                    // now / 100 buckets ticks, for example 0 to 99 into bucket 0, so the log fires
                    // once per bucket.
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
                // Movers are leg-moving members that are neither assaulting nor on an ordered
                // move.
                val movers =
                    intents.filter { it.legs && it.duty == CombatDuty.MOVE && !it.assault && !it.ordered }
                situations[squad.id] =
                    if (!situation.offensive && !retreating) {
                        situation
                    } else {
                        val radius = SquadFormation.perimeterRadius(current.members.size)
                        // distance from the squad's centre of every member whose movement is commanded
                        val distances =
                            intents
                                .filter {
                                    // Watchers, members whose movement is not commanded, and men
                                    // on a flank waypoint are left out of the spread measure.
                                    !it.duty.watching && it.duty.commandsMovement && it.actor.id !in waypoints
                                }.mapNotNull { intent ->
                                    current.members
                                        .firstOrNull { it.id == intent.actor.id }
                                        ?.position
                                        ?.let { hypot(it.x - current.center.x, it.z - current.center.z) }
                                }
                        val moverCount = movers.size
                        val movingTeams =
                            teamsOf(squad).values.count { team ->
                                val candidates =
                                    if (strategy == CombatStrategy.BOUND_OVERWATCH) {
                                        // Under bound overwatch every leg member outside an
                                        // assault makes his team count as moving, not only the
                                        // movers.
                                        intents.filter { it.legs && !it.assault }
                                    } else {
                                        movers
                                    }
                                candidates.any { it.actor.id in team }
                            }
                        val onFlank = current.members.any { it.id in waypoints }
                        val strung =
                            distances.size >= 4 &&
                                distances.count { it > 2 * radius }.let { it >= 2 && it * 3 >= distances.size }
                        // An empty distance list counts as compact.
                        val compact = distances.all { it <= radius }
                        val regrouping =
                            strategy == CombatStrategy.REGROUP && strategies[squad.id]!!.second + 400L > now
                        val regrouped =
                            (strategy == CombatStrategy.REGROUP && strategies[squad.id]!!.second + 400L <= now) ||
                                (regroupEnds[squad.id]?.let { now - it < 600L } ?: false)
                        situation.copy(
                            movers = moverCount,
                            movingTeams = movingTeams,
                            flanking = onFlank,
                            strung = strung,
                            compact = compact,
                            regrouping = regrouping,
                            regrouped = regrouped,
                            coverStalled = coverStalled(squad.id, now),
                        )
                    }
                updateBoundTurn(squad, movers, current, now)
                if (retreating) {
                    coverRetreat(squad, current, engaged)
                } else {
                    // Smoke state is forgotten as soon as the squad stops retreating.
                    retreatSmoke.forget(squad.id)
                }
                updateRally(squad.id, strategy, current.center, focus)
                val byActor = intents.associateBy { it.actor.id }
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
                // Stored so the next tick can read previous duties and origins from it.
                SquadMission(AgentId(AgentLevel.SQUAD, squad.id), teams).also { missions[squad.id] = it }
            }
        }
    }
}

/*
 * Builds one planning domain per agent level and selects it with at(). In each domain, compound
 * tasks hold methods that are gated by Conditions over a FactView, optionally scored, and
 * decomposed into TaskNetworks. The operation, squad and team levels mostly decompose into
 * DelegationTask nodes, one per child agent, keyed by the child's id and all run by the shared
 * DELEGATE primitive. The child then plans from the matching root key (SQUAD, TEAM or NPC). At npc
 * level the root task chooses among grenades, care, resupply, armour and drone responses,
 * sheltering, fire answers, engagement and posts. The post methods escalate on POST_FAILURE
 * attempts at the current anchor: preferred post, four neighbour offsets, closer anchors toward
 * the focus and finally holding on the spot, with spread_post as a rear-guard fallback.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.DelegationAction
import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.CompoundTask
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.HtnDomain
import com.ixrenex.squad.ai.planning.Method
import com.ixrenex.squad.ai.planning.NetworkNode
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskDefinition
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.Verdict
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max

/**
 * Shared operation gate. A pending call-off is checked before review, so a mission that is both
 * calling off and reviewing reports "calling_off". Only a mission with neither may coordinate or
 * run an attack phase.
 */
private fun steady(mission: OperationMission): Condition =
    object : Condition {
        override fun evaluate(facts: FactView): Verdict = when {
            mission.callOff != null -> Verdict.Rejected("calling_off")
            mission.review -> Verdict.Rejected("reviewing")
            else -> Verdict.Allowed
        }
    }

/**
 * Adds a "board" node only when a SEATS plan exists and TRAVELLING is explicitly true. Otherwise
 * it returns null, which every caller drops through listOfNotNull, so a squad that is not
 * travelling gets no boarding step.
 */
private fun boarding(
    mission: SquadMission,
    facts: FactView,
): NetworkNode? = facts.value(TacticalFacts.SEATS)
    ?.takeIf { facts.value(TacticalFacts.TRAVELLING) == true }?.let { plan ->
        NetworkNode(
            "board",
            TacticalDomain.BOARD_TASK.call(Boarding(mission.agent.id, plan)),
        )
    }

/**
 * Decides whether a failed post search should fall back to the spread post. The checks run in
 * order, so a spread already tried rejects before anything else. Example: spread not tried, a duty
 * that commands movement, UNDER_FIRE false or missing, and CROWDED true gives Allowed.
 */
private fun spreads(
    intent: PositionIntent,
    failure: LocalPositionFailure,
    facts: FactView,
): Verdict = when {
    failure.spreadTried -> Verdict.Rejected("spread_failed")
    !intent.duty.commandsMovement -> Verdict.Rejected("feet_not_his")
    facts.value(TacticalFacts.UNDER_FIRE) == true -> Verdict.Rejected("under_fire")
    // A missing CROWDED fact rejects as well, because only an explicit true passes.
    facts.value(TacticalFacts.CROWDED) != true -> Verdict.Rejected("not_crowded")
    else -> Verdict.Allowed
}

/**
 * The HTN domains of the four command levels: operation, squad, team and npc.
 * Each higher level decomposes its mission into delegations to the level below.
 */
internal object TacticalDomain {
    // ── Operation domain ──────────────────────────────────────────────────────
    val OPERATION: TaskKey<OperationMission> = TaskKey("operation.execute", OperationMission::class.java)
    /**
     * Root task key of each level. A DelegationTask that calls one of these is what the child
     * agent plans from, so the payload type is what that level receives; for npcs this is a
     * PositionIntent.
     */
    val SQUAD: TaskKey<SquadMission> = TaskKey("squad.execute", SquadMission::class.java)
    val TEAM: TaskKey<TeamMission> = TaskKey("team.execute", TeamMission::class.java)
    val NPC: TaskKey<PositionIntent> = TaskKey("npc.execute", PositionIntent::class.java)

    val SECURE: ActionKey<AreaControlTask> = ActionKey("operation.secure_area", AreaControlTask::class.java)
    val CALL_OFF: ActionKey<CallOff> = ActionKey("operation.call_off", CallOff::class.java)
    /**
     * Shares its id string with the CALL_OFF action key. The TaskKey names the planning step and
     * the ActionKey names the executed action, and the two are told apart by Kotlin type.
     */
    private val CALL_OFF_TASK = TaskKey("operation.call_off", CallOff::class.java)
    /**
     * Run by a primitive with no timeout that completes only once AREA_SECURED is true (reason
     * "area_not_held_and_checked").
     */
    private val SECURE_TASK = TaskKey("operation.hold_and_inspect", AreaControlTask::class.java)
    /**
     * Executed by every primitive that position() builds, both whole posts and single legs.
     */
    val POSITION: ActionKey<PositionIntent> = ActionKey("npc.position", PositionIntent::class.java)
    val FIRE_PAUSE: ActionKey<FirePause> = ActionKey("npc.fire_pause", FirePause::class.java)
    /**
     * Every delegation at every level goes through this one task key. Each domain registers its
     * own copy of the primitive through delegate().
     */
    private val DELEGATE = TaskKey("delegate.task", DelegationTask::class.java)
    /**
     * Intermediate squad step that carries the chosen strategy. Each SquadApproach method builds a
     * SquadShaping from the facts. BOUND_TURN is kept only under BOUND_OVERWATCH, MANOEUVRE_TEAM
     * only for FLANK, and retreating defaults to false without a SITUATION. The method then
     * reshapes every member that is neither assault nor ordered, assigns team roles, and delegates
     * the teams plus all support.
     */
    private val APPROACH = TaskKey("squad.approach", StrategyMission::class.java)

    /**
     * Team-level manning of STATIONS. teamNetwork adds it only when that fact is present, and it
     * runs with no timeout and an empty contract.
     */
    val MAN_STATIONS: ActionKey<StationManning> = ActionKey("team.man_stations", StationManning::class.java)
    private val MAN_STATIONS_TASK = TaskKey("team.man_stations", StationManning::class.java)

    /**
     * Executed by the squad's board primitive with no timeout and an empty contract. Completion
     * therefore comes from outside the contract.
     */
    val BOARD: ActionKey<Boarding> = ActionKey("squad.board", Boarding::class.java)
    internal val BOARD_TASK = TaskKey("squad.board", Boarding::class.java)

    // Support crews' tasks: first goes to the team domain, second to the npc domain.
    private val crewTasks = FireSupport.tasks { call -> children(call) }
    /**
     * Each support module receives children, so its delegation networks use the same per-child
     * node ids and DELEGATE task as the rest of this object.
     */
    private val airTasks = AirSupport.tasks { call -> children(call) }
    private val tankTasks = TankSupport.tasks { call -> children(call) }

    /**
     * Reached only from the per-AttackPhase operation methods. Its methods choose one
     * OperationManoeuvre for the running phase.
     */
    private val MANOEUVRE_TASK = TaskKey("operation.manoeuvre", OperationMission::class.java)

    /**
     * Timeout in ticks for the call-off action. It is the only operation primitive with a bounded
     * timeout; secure and delegations use Long.MAX_VALUE.
     */
    private const val CALL_OFF_TICKS = 20L

    /**
     * The methods on the operation root, in order, are withdraw, review, coordinate and then one
     * per AttackPhase, named by the phase in lowercase. A phase method passes only for a steady
     * mission whose ATTACK_PHASE equals that phase, and it hands on to MANOEUVRE_TASK. Coordinate
     * uses AttackRoles.NONE, while review and the manoeuvres coordinate with the mission's own
     * attack roles.
     */
    val operation: HtnDomain = HtnDomain(AgentLevel.OPERATION, listOf<TaskDefinition<*>>(
        CompoundTask(OPERATION, listOf<Method<OperationMission>>(
            Method("withdraw",
                eligible = { mission ->
                    Condition {
                        // Withdraw requires a pending call-off, and its decomposition's callOff!!
                        // relies on this check having passed.
                        if (mission.callOff != null) Verdict.Allowed else Verdict.Rejected("strength_holds")
                    }
                },
                decompose = { mission, _ -> TaskNetwork.sequence(CALL_OFF_TASK.call(mission.callOff!!)) }),
            Method("review",
                eligible = { mission ->
                    Condition {
                        // Review also requires no call-off, so withdraw and review never pass
                        // together.
                        if (mission.review && mission.callOff == null) Verdict.Allowed
                        else Verdict.Rejected("not_reviewing")
                    }
                },
                decompose = { mission, _ -> coordinate(mission, mission.attack) }),
            Method("coordinate",
                eligible = { mission ->
                    Condition.all(
                        steady(mission),
                        // only while no attack phase is running; phases plan their own manoeuvre
                        Condition { facts ->
                            if (facts.value(TacticalFacts.ATTACK_PHASE) == null) Verdict.Allowed
                            else Verdict.Rejected("attack_phase_running")
                        })
                },
                decompose = { mission, _ -> coordinate(mission, AttackRoles.NONE) }),
        ) + AttackPhase.entries.map { phase ->
            Method<OperationMission>(phase.name.lowercase(Locale.ROOT),
                eligible = { mission ->
                    Condition.all(
                        steady(mission),
                        Condition.test(TacticalFacts.ATTACK_PHASE, "other_attack_phase") { it == phase })
                },
                decompose = { mission, _ -> TaskNetwork.sequence(MANOEUVRE_TASK.call(mission)) })
        }),
        CompoundTask(MANOEUVRE_TASK, OperationManoeuvre.entries.map { option ->
            Method<OperationMission>(OperationManoeuvres.methodId(option),
                eligible = {
                    Condition { facts ->
                        OperationManoeuvres.eligible(option, facts.value(TacticalFacts.MANOEUVRE_INPUT))
                            .evaluate(facts)
                    }
                },
                score = { _, facts ->
                    val score = OperationManoeuvres.score(option, facts.value(TacticalFacts.MANOEUVRE_INPUT))
                    // small bonus for staying with the manoeuvre already under way
                    if (facts.value(TacticalFacts.MANOEUVRE) == option && score.value > 0.0) {
                        // Worked example: an option scored 0.5 that is already the current
                        // MANOEUVRE becomes 0.62, while the other options stay at their own
                        // scores. A zero or negative score gets no bonus.
                        score.copy(value = score.value + 0.12)
                    } else {
                        // Every manoeuvre decomposes the same way, into coordinate(mission,
                        // mission.attack). The chosen option shows only through eligibility and
                        // score.
                        score
                    }
                },
                decompose = { mission, _ -> coordinate(mission, mission.attack) })
        }),
        delegate(),
        PrimitiveTask(CALL_OFF_TASK) { callOff ->
            PrimitiveSpec("call_off", ActionSpec(CALL_OFF, callOff, timeoutTicks = CALL_OFF_TICKS), TaskContract())
        },
        PrimitiveTask(SECURE_TASK) { task ->
            PrimitiveSpec("secure", ActionSpec(SECURE, task, timeoutTicks = Long.MAX_VALUE),
                TaskContract(completed = Condition.test(TacticalFacts.AREA_SECURED, "area_not_held_and_checked") { it }))
        },
    ))

    // ── Squad domain ──────────────────────────────────────────────────────────
    val squad: HtnDomain = HtnDomain(AgentLevel.SQUAD, listOf<TaskDefinition<*>>(
        CompoundTask(SQUAD, listOf<Method<SquadMission>>(
            Method("support_only",
                eligible = { mission ->
                    Condition {
                        // Support-only applies with no ground teams and at least one fire, air or
                        // tank support entry. Its network is every support delegation plus the
                        // optional boarding node.
                        if (mission.teams.isEmpty() && (mission.support + mission.air + mission.tanks).isNotEmpty()) {
                            Verdict.Allowed
                        } else {
                            Verdict.Rejected("has_ground_teams")
                        }
                    }
                },
                decompose = { mission, facts ->
                    TaskNetwork(children(FireSupport.delegations(mission) + AirSupport.delegations(mission) +
                        TankSupport.delegations(mission)).nodes + listOfNotNull(boarding(mission, facts)))
                }),
            Method("reconnoitre",
                eligible = { mission ->
                    Condition { facts ->
                        if (mission.teams.isNotEmpty() && facts.value(TacticalFacts.RECONNOITRING) == true) {
                            // Reconnoitre delegates only the ground teams, unshaped and without
                            // any support delegations, plus the optional boarding node.
                            Verdict.Allowed
                        } else {
                            Verdict.Rejected("not_reconnoitring")
                        }
                    }
                },
                decompose = { mission, facts ->
                    TaskNetwork(children(mission.teams.map { DelegationTask(it.agent, TEAM.call(it)) }).nodes +
                        listOfNotNull(boarding(mission, facts)))
                }),
            Method("travel",
                eligible = { mission ->
                    Condition { facts ->
                        if (mission.teams.isNotEmpty() && facts.value(TacticalFacts.TRAVELLING) == true) {
                            // Travel delegates the unshaped teams together with all fire, air and
                            // tank support, plus the optional boarding node.
                            Verdict.Allowed
                        } else {
                            Verdict.Rejected("not_travelling")
                        }
                    }
                },
                decompose = { mission, facts ->
                    val teams = children(mission.teams.map { DelegationTask(it.agent, TEAM.call(it)) } +
                        FireSupport.delegations(mission) + AirSupport.delegations(mission) +
                        TankSupport.delegations(mission))
                    TaskNetwork(teams.nodes + listOfNotNull(boarding(mission, facts)))
                }),
        ) + CombatStrategy.entries.map { strategy ->
            Method<SquadMission>(SquadManners.methodId(strategy),
                eligible = { mission ->
                    if (mission.teams.isEmpty()) {
                        // With no ground teams, each strategy method rejects outright without
                        // evaluating the strategy's own eligibility.
                        Condition { Verdict.Rejected("no_ground_teams") }
                    } else {
                        // Otherwise both the movement check and SquadManners.eligible must allow.
                        // A passing strategy decomposes into APPROACH with a StrategyMission
                        // pairing the mission and strategy.
                        Condition.all(
                            // reconnoitring and travelling squads do not fight by strategy
                            Condition { facts ->
                                if (facts.value(TacticalFacts.RECONNOITRING) == true ||
                                    facts.value(TacticalFacts.TRAVELLING) == true
                                ) {
                                    // Squads that are reconnoitring or travelling are left to the
                                    // reconnoitre and travel methods, which require those same
                                    // facts.
                                    Verdict.Rejected("moving_not_fighting")
                                } else {
                                    Verdict.Allowed
                                }
                            },
                            SquadManners.eligible(strategy))
                    }
                },
                score = { _, facts -> SquadManners.score(strategy, facts) },
                decompose = { mission, _ -> TaskNetwork.sequence(APPROACH.call(StrategyMission(mission, strategy))) })
        }),
        CompoundTask(APPROACH, SquadApproach.entries.map { approach ->
            Method<StrategyMission>(SquadApproaches.methodId(approach),
                eligible = { SquadApproaches.eligible(approach) },
                score = { _, facts -> SquadApproaches.score(approach, facts) },
                decompose = { (mission, strategy), facts ->
                    val shaping = SquadShaping(
                        facts.value(TacticalFacts.BOUND_TURN).takeIf { strategy == CombatStrategy.BOUND_OVERWATCH },
                        facts.value(TacticalFacts.RALLY),
                        facts.value(TacticalFacts.SITUATION)?.retreating ?: false,
                        facts.value(TacticalFacts.MANOEUVRE_TEAM).takeIf { approach == SquadApproach.FLANK })
                    // assault and ordered members keep their intents unshaped
                    val shaped = mission.teams.map { team ->
                        team.copy(members = team.members.map { intent ->
                            if (!intent.assault && !intent.ordered) strategy.rules.shape(intent, shaping) else intent
                        })
                    }
                    val tasks = TeamRoles.assign(shaped, shaping).map { DelegationTask(it.agent, TEAM.call(it)) }
                    children(tasks + FireSupport.delegations(mission) + AirSupport.delegations(mission) +
                        TankSupport.delegations(mission))
                })
        }),
        delegate(),
        PrimitiveTask(BOARD_TASK) { boarding ->
            PrimitiveSpec("board", ActionSpec(BOARD, boarding, timeoutTicks = Long.MAX_VALUE), TaskContract())
        },
    ))

    // ── Team domain ───────────────────────────────────────────────────────────
    private val selfCovering: (TeamMission) -> Boolean = { mission ->
        mission.role == TeamRole.ALL || (mission.role == TeamRole.MANOEUVRE && mission.covering.isEmpty())
    }
    /**
     * Role gate for the support and guard methods. It rejects with "role_" plus the team's actual
     * role, such as "role_manoeuvre".
     */
    private val hasRole: (TeamMission, TeamRole) -> Condition = { mission, role ->
        Condition {
            if (mission.role == role) {
                Verdict.Allowed
            } else {
                Verdict.Rejected("role_" + mission.role.name.lowercase(Locale.ROOT))
            }
        }
    }
    /**
     * Builds one delegation per member to the npc root, keyed by the member's actor. A
     * man_stations node is appended when STATIONS is present.
     */
    private val teamNetwork: (TeamMission, FactView) -> TaskNetwork = { mission, facts ->
        val men = children(mission.members.map { DelegationTask(it.actor, NPC.call(it)) })
        val guns = facts.value(TacticalFacts.STATIONS)?.let {
            // The StationManning pairs the team's own agent with the STATIONS value.
            NetworkNode("man_stations", MAN_STATIONS_TASK.call(StationManning(mission.agent, it)))
        }
        TaskNetwork(men.nodes + listOfNotNull(guns))
    }

    /**
     * Team root: one method per TeamRush, open only to self-covering teams, meaning role ALL, or
     * MANOEUVRE with an empty covering set. These are followed by support, manoeuvre_covered and
     * guard. Rush methods reshape the mission through TeamRushes, support and covered manoeuvre
     * reshape it through TeamRoles, and guard delegates its members unchanged. The support crews'
     * team-level tasks are appended to this domain.
     */
    val team: HtnDomain = HtnDomain(AgentLevel.TEAM, listOf<TaskDefinition<*>>(
        CompoundTask(TEAM, TeamRush.entries.map { rush ->
            Method<TeamMission>(rush.name.lowercase(Locale.ROOT),
                eligible = { mission ->
                    if (selfCovering(mission)) {
                        // For a self-covering team, TeamRushes decides per rush whether it
                        // applies.
                        TeamRushes.eligible(rush, mission)
                    } else {
                        // The reason matches hasRole's format, so a support team gets
                        // "role_support" and a covered manoeuvre team gets "role_manoeuvre".
                        Condition { Verdict.Rejected("role_" + mission.role.name.lowercase(Locale.ROOT)) }
                    }
                },
                score = { mission, _ -> TeamRushes.score(rush, mission) },
                decompose = { mission, facts -> teamNetwork(TeamRushes.shape(rush, mission), facts) })
        } + listOf<Method<TeamMission>>(
            Method("support",
                eligible = { mission -> hasRole(mission, TeamRole.SUPPORT) },
                decompose = { mission, facts -> teamNetwork(TeamRoles.support(mission), facts) }),
            Method("manoeuvre_covered",
                eligible = { mission ->
                    Condition {
                        // This is the exact complement of the MANOEUVRE half of selfCovering. A
                        // MANOEUVRE team passes either the rush role gate or this gate, never
                        // both.
                        if (mission.role == TeamRole.MANOEUVRE && mission.covering.isNotEmpty()) {
                            Verdict.Allowed
                        } else {
                            Verdict.Rejected("not_covered_manoeuvre")
                        }
                    }
                },
                decompose = { mission, facts -> teamNetwork(TeamRoles.covered(mission), facts) }),
            Method("guard",
                eligible = { mission -> hasRole(mission, TeamRole.GUARD) },
                decompose = { mission, facts -> teamNetwork(mission, facts) }),
        )),
        delegate(),
        PrimitiveTask(MAN_STATIONS_TASK) { manning ->
            PrimitiveSpec("man_stations", ActionSpec(MAN_STATIONS, manning, timeoutTicks = Long.MAX_VALUE), TaskContract())
        },
    ) + crewTasks.first + airTasks.first + tankTasks.first)

    // ── Npc domain ────────────────────────────────────────────────────────────
    val COVER_MOVE: ActionKey<CoverMove> = ActionKey("npc.cover_move", CoverMove::class.java)
    /**
     * Npc actions are paired with the internal task keys below, and each is run through motion().
     * Completion rules: COVER_MOVE needs SHELTERED, COVER_CYCLE and DIG need the counter above the
     * payload's number (dig 2 completes at DIGS 3), and LEAVE_HOLE needs DIGS back at 0.
     */
    val COVER_CYCLE: ActionKey<CoverCycle> = ActionKey("npc.cover_cycle", CoverCycle::class.java)
    val DIG: ActionKey<DigIn> = ActionKey("npc.dig", DigIn::class.java)
    val HOLD_HOLE: ActionKey<HoldHole> = ActionKey("npc.hold_hole", HoldHole::class.java)
    val LEAVE_HOLE: ActionKey<LeaveHole> = ActionKey("npc.leave_hole", LeaveHole::class.java)
    /**
     * Compound task whose methods come from FireAnswers.cover. Its fallback network goes through
     * engageOrHold with the engage flag false and a hold-feet POST at the current anchor that
     * requires no cover.
     */
    private val UNDER_FIRE = TaskKey("npc.under_fire", PositionIntent::class.java)
    /**
     * Methods come from FireAnswers.hole. The root's in_hole method reaches this task only while
     * DIGS is above 0.
     */
    private val IN_HOLE = TaskKey("npc.in_hole", PositionIntent::class.java)
    internal val COVER_MOVE_TASK = TaskKey("npc.cover_move", CoverMove::class.java)
    internal val COVER_CYCLE_TASK = TaskKey("npc.cover_cycle", CoverCycle::class.java)
    internal val DIG_TASK = TaskKey("npc.dig", DigIn::class.java)
    internal val HOLD_HOLE_TASK = TaskKey("npc.hold_hole", HoldHole::class.java)
    internal val LEAVE_HOLE_TASK = TaskKey("npc.leave_hole", LeaveHole::class.java)
    /**
     * Has a single method that copies the intent with ArmourFacts.RELEVANT and calls
     * POSITION_UNIT, which completes once ARRIVED is true.
     */
    private val POST = TaskKey("npc.post", PositionIntent::class.java)
    /**
     * Same wrapping as POST, but for one MemberLeg. Its LEG_UNIT primitive is named "leg:" plus
     * the leg number and completes on AT_POST.
     */
    private val LEG = TaskKey("npc.leg", MemberLeg::class.java)
    /**
     * Primitive named "fire:" plus the leg number. It claims the actor's motion for
     * FIRE_PAUSE_TIMEOUT ticks and stays valid only while MOVABLE is true.
     */
    private val PAUSE = TaskKey("npc.fire_pause", FirePause::class.java)
    /**
     * One method per Engage.ORDER move, gated by Engage.applies. Each builds an EngageUnit from
     * the move, ENGAGE_UNITS (0 when absent), the sidearm flag and the relevant armour.
     */
    val ENGAGE_TASK: TaskKey<EngageTask> = TaskKey("npc.engage", EngageTask::class.java)
    /**
     * Tries grenade, self care, treatment, resupply and ammo withdrawal with no intent, then
     * engage, which is always eligible.
     */
    val FIGHT_TASK: TaskKey<EngageTask> = TaskKey("npc.fight", EngageTask::class.java)
    /**
     * Has the same care methods as FIGHT_TASK plus the FireAnswers root methods. It then has
     * fight, which needs MOVABLE true, and stand_by, which always allows and yields an empty
     * network.
     */
    val CARE_TASK: TaskKey<EngageTask> = TaskKey("npc.care", EngageTask::class.java)
    val ENGAGE: ActionKey<EngageUnit> = ActionKey("npc.engage_unit", EngageUnit::class.java)
    /**
     * Primitive that claims the actor's motion for Engage.UNIT_TIMEOUT. Engage provides its
     * maintain and completion conditions, and only the owning actor may plan it.
     */
    private val ENGAGE_UNIT = TaskKey("npc.engage_unit", EngageUnit::class.java)
    private val LEG_UNIT = TaskKey("npc.leg_unit", MemberLeg::class.java)
    private val POSITION_UNIT = TaskKey("npc.position_unit", PositionIntent::class.java)

    /**
     * Npc root methods, in order: grenade, self care, treat, resupply, ammo_withdraw,
     * answer_armour, shelter, under_fire, in_hole, drone_strike, engage, fire_and_bound, then the
     * post family. The domain also registers the armour response tasks, the support crews' npc
     * tasks and the drone strike tasks, whose network engages with the striking actor.
     */
    val npc: HtnDomain = HtnDomain(AgentLevel.NPC, listOf<TaskDefinition<*>>(
        CompoundTask(NPC, listOf<Method<PositionIntent>>(
            Method("grenade",
                eligible = { intent ->
                    Condition { facts ->
                        DroneStrike.standsAside(facts)?.let { return@Condition it }
                        // An Allowed under-fire verdict is kept as the fallback. Any rejection
                        // from it is replaced by the in-hole verdict before both reach
                        // Grenades.throws.
                        val underFire = UnderFire.eligible(intent).evaluate(facts).takeIf { it == Verdict.Allowed }
                            ?: UnderFire.inHole().evaluate(facts)
                        Grenades.throws(facts, underFire)
                    }
                },
                decompose = { intent, facts -> TaskNetwork.sequence(Grenades.next(intent.actor, facts)) }),
            SelfCare.method { it.actor },
            Method("treat",
                eligible = { _ -> MedicalCare.treats },
                score = { _, _ -> MedicalCare.PRIORITY },
                decompose = { intent, facts -> MedicalCare.treat(intent.actor, facts) }),
            Method("resupply",
                eligible = { intent -> Resupply.goes(intent) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { intent, facts -> Resupply.trip(intent.actor, facts) }),
            Method("ammo_withdraw",
                eligible = { intent -> Resupply.withdraws(intent) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { intent, _ -> Resupply.withdraw(intent.actor) }),
            Method("answer_armour",
                eligible = { intent ->
                    Condition { facts ->
                        if (ArmourResponse.answers(intent, facts) && !ArmourResponse.launches(facts)) {
                            // Answer_armour opens only when an armour answer applies and nothing
                            // is launching yet.
                            Verdict.Allowed
                        } else {
                            Verdict.Rejected("no_armour_response")
                        }
                    }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(ArmourResponse.TASK.call(intent)) }),
            Method("shelter",
                eligible = { intent ->
                    Condition { facts -> DroneStrike.flying(facts) ?: Shelter.eligible(intent).evaluate(facts) }
                },
                decompose = { intent, facts ->
                    TaskNetwork.sequence(POST.call(Shelter.post(intent, facts.value(TacticalFacts.ROOF)!!)))
                }),
            Method("under_fire",
                eligible = { intent ->
                    Condition { facts -> DroneStrike.flying(facts) ?: UnderFire.eligible(intent).evaluate(facts) }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(UNDER_FIRE.call(intent)) }),
            Method("in_hole",
                eligible = { _ ->
                    Condition { facts ->
                        if ((facts.value(TacticalFacts.DIGS) ?: 0) > 0) Verdict.Allowed
                        else Verdict.Rejected("not_in_hole")
                    }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(IN_HOLE.call(intent)) }),
            Method("drone_strike",
                eligible = { intent ->
                    Condition { facts ->
                        if (ArmourResponse.answers(intent, facts) && !ArmourResponse.launches(facts)) {
                            // This is exactly answer_armour's open case, so answer_armour and
                            // drone_strike never pass together. Engage, below, instead chains
                            // flying, the armour stand-aside, the under-fire duty, the drone
                            // stand-aside and Engage.eligible, and the first non-null verdict
                            // wins.
                            return@Condition Verdict.Rejected("answer_armour")
                        }
                        // While DroneStrike.flying reports a verdict, the under-fire duty cannot
                        // veto, and takesOver alone decides.
                        if (DroneStrike.flying(facts) == null) {
                            UnderFire.duty(intent, facts)?.let { return@Condition it }
                        }
                        DroneStrike.takesOver().evaluate(facts)
                    }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(DroneStrike.TASK.call(StrikeCall(intent.actor))) }),
            Method("engage",
                eligible = { intent ->
                    Condition { facts ->
                        DroneStrike.flying(facts)
                            ?: ArmourResponse.standsAside(intent, facts)
                            ?: UnderFire.duty(intent, facts)
                            ?: DroneStrike.standsAside(facts)
                            ?: Engage.eligible(intent).evaluate(facts)
                    }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(ENGAGE_TASK.call(EngageTask(intent.actor))) }),
            Method("fire_and_bound",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        // Every post-family method first applies NpcFamilies.standsAside, so any
                        // verdict it returns blocks the whole family.
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        when {
                            // Only intents that advance by legs bound.
                            !intent.boundsByLegs -> Verdict.Rejected("not_advancing_by_legs")
                            // Sidearm holders do not bound; preferred_post accepts them instead.
                            facts.sidearm -> Verdict.Rejected("sidearm")
                            // A failed search at this very anchor passes control to the fallback
                            // posts. Otherwise the method runs one leg numbered by LEGS_DONE (0
                            // when absent), followed by a FirePause tagged with the same number.
                            failure?.anchor == intent.anchor -> Verdict.Rejected("preferred_query_exhausted")
                            else -> Verdict.Allowed
                        }
                    }
                },
                decompose = { intent, facts ->
                    val leg = MemberLeg(intent, facts.value(TacticalFacts.LEGS_DONE) ?: 0)
                    TaskNetwork.sequence(LEG.call(leg), PAUSE.call(FirePause(intent.actor, leg.number)))
                }),
            Method("preferred_post",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        when {
                            // This is the complement of fire_and_bound's leg check: an intent that
                            // bounds by legs without a sidearm is never given a preferred post.
                            intent.boundsByLegs && !facts.sidearm -> Verdict.Rejected("advances_by_legs")
                            // The preferred post is dropped once a search at the current anchor
                            // has failed.
                            failure?.anchor == intent.anchor -> Verdict.Rejected("preferred_query_exhausted")
                            else -> Verdict.Allowed
                        }
                    }
                },
                decompose = { intent, _ -> TaskNetwork.sequence(POST.call(intent)) }),
            Method("spread_post",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        // Spread only follows a failed search recorded for the intent's current
                        // anchor.
                        if (failure?.anchor != intent.anchor) {
                            Verdict.Rejected("no_failed_search")
                        } else {
                            // When allowed, the intent is posted as rear guard back at its origin.
                            // Cover, assault, holding feet and legs are all switched off, covering
                            // is cleared, and spread is set.
                            spreads(intent, failure, facts)
                        }
                    }
                },
                decompose = { intent, _ ->
                    // fall back to the origin as rear guard
                    TaskNetwork.sequence(POST.call(intent.copy(
                        duty = CombatDuty.REAR_GUARD,
                        anchor = intent.origin,
                        requireCover = false,
                        assault = false,
                        holdFeet = false,
                        legs = false,
                        coveredBy = emptySet(),
                        spread = true)))
                }),
            Method("neighbor_post",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        // Covers failed attempts 1 through NEIGHBOR_ATTEMPTS at the current
                        // anchor.
                        if (failure?.anchor == intent.anchor && failure.attempts <= NEIGHBOR_ATTEMPTS) {
                            if (spreads(intent, failure, facts) == Verdict.Allowed) {
                                // A due spread takes precedence over trying neighbours.
                                Verdict.Rejected("spread_due")
                            } else {
                                Verdict.Allowed
                            }
                        } else {
                            // Past four attempts, closer_post or hold_as_ordered take over.
                            // Decomposition: attempt n uses offset n-1, and the direction runs
                            // from the origin to the focus, or without a focus to one unit past
                            // the anchor in z, with length floored at 0.01. Example: origin
                            // (0,0,0), anchor (0,0,10), no focus gives dx 0 and dz 11, so attempt
                            // 1 yields (-12, y, 10) and attempt 3 yields (0, y, 22).
                            Verdict.Rejected("local_alternatives_exhausted")
                        }
                    }
                },
                decompose = { intent, facts ->
                    val attempt = facts.value(TacticalFacts.POST_FAILURE)!!.attempts
                    val dx = (intent.focus?.x ?: intent.anchor.x) - intent.origin.x
                    val dz = (intent.focus?.z ?: (intent.anchor.z + 1)) - intent.origin.z
                    val length = hypot(dx, dz).coerceAtLeast(0.01)
                    // one neighbour per attempt: right, left, ahead, behind relative to the approach
                    val offset = listOf(12.0 to 0.0, -12.0 to 0.0, 0.0 to 12.0, 0.0 to -12.0)[attempt - 1]
                    val anchor = Point3(
                        intent.anchor.x - dz / length * offset.first + dx / length * offset.second,
                        intent.anchor.y,
                        intent.anchor.z + dx / length * offset.first + dz / length * offset.second)
                    TaskNetwork.sequence(POST.call(intent.copy(
                        anchor = anchor,
                        legs = false,
                        coveredBy = emptySet())))
                }),
            Method("closer_post",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        // Closer posts start only after all neighbour attempts at this anchor have
                        // failed.
                        if (failure?.anchor == intent.anchor && failure.attempts > NEIGHBOR_ATTEMPTS) {
                            when {
                                facts.sidearm -> Verdict.Rejected("sidearm")
                                // Duties that hold back never move closer.
                                intent.duty.holdsBack -> Verdict.Rejected("holds_back")
                                // A due spread outranks moving closer.
                                spreads(intent, failure, facts) == Verdict.Allowed -> Verdict.Rejected("spread_due")
                                else -> closer(intent, failure)
                            }
                        } else {
                            // Decomposition picks closerAnchors(intent)[attempts - 5]; for
                            // example, attempt 5 takes the first closer anchor and attempt 6 the
                            // second.
                            Verdict.Rejected("neighbors_not_exhausted")
                        }
                    }
                },
                decompose = { intent, facts ->
                    val step = facts.value(TacticalFacts.POST_FAILURE)!!.attempts - NEIGHBOR_ATTEMPTS - 1
                    TaskNetwork.sequence(POST.call(intent.copy(
                        anchor = closerAnchors(intent)[step],
                        legs = false,
                        coveredBy = emptySet())))
                }),
            Method("hold_as_ordered",
                eligible = { intent ->
                    Condition { facts ->
                        NpcFamilies.standsAside(intent, facts)?.let { return@Condition it }
                        val failure = facts.value(TacticalFacts.POST_FAILURE)
                        // Holding is the last resort after the neighbours, with the same attempt
                        // threshold as closer_post.
                        if (failure?.anchor == intent.anchor && failure.attempts > NEIGHBOR_ATTEMPTS) {
                            if (!facts.sidearm && !intent.duty.holdsBack &&
                                closer(intent, failure) == Verdict.Allowed
                            ) {
                                // This mirrors closer_post's gate, so the two never pass for the
                                // same facts.
                                Verdict.Rejected("closer_post_left")
                            } else if (spreads(intent, failure, facts) == Verdict.Allowed) {
                                Verdict.Rejected("spread_due")
                            } else {
                                // The hold posts at the current anchor with feet held and no cover
                                // required. It passes !holdsBack as the engage flag to
                                // engageOrHold.
                                Verdict.Allowed
                            }
                        } else {
                            Verdict.Rejected("posts_not_exhausted")
                        }
                    }
                },
                decompose = { intent, facts ->
                    engageOrHold(intent, facts, !intent.duty.holdsBack, POST.call(intent.copy(
                        requireCover = false,
                        assault = false,
                        holdFeet = true,
                        legs = false,
                        coveredBy = emptySet())))
                }),
        )),
        CompoundTask(UNDER_FIRE, FireAnswers.cover({ it.actor }) { intent, facts ->
            engageOrHold(intent, facts, false, POST.call(intent.copy(
                requireCover = false,
                assault = false,
                holdFeet = true,
                legs = false,
                coveredBy = emptySet())))
        }),
        CompoundTask(IN_HOLE, FireAnswers.hole { it.actor }),
        CompoundTask(FireAnswers.ANSWER_TASK, FireAnswers.cover({ it.actor }) { task, _ ->
            TaskNetwork.sequence(ENGAGE_TASK.call(task))
        }),
        CompoundTask(FireAnswers.HOLE_TASK, FireAnswers.hole { it.actor }),
        CompoundTask(FIGHT_TASK, listOf<Method<EngageTask>>(
            Method("grenade",
                eligible = { _ ->
                    Condition { facts -> Grenades.throws(facts, UnderFire.inHole().evaluate(facts)) }
                },
                decompose = { task, facts -> TaskNetwork.sequence(Grenades.next(task.actor, facts)) }),
            SelfCare.method { it.actor },
            Method("treat",
                eligible = { _ -> MedicalCare.treats },
                score = { _, _ -> MedicalCare.PRIORITY },
                decompose = { task, facts -> MedicalCare.treat(task.actor, facts) }),
            Method("resupply",
                eligible = { _ -> Resupply.goes(null) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { task, facts -> Resupply.trip(task.actor, facts) }),
            Method("ammo_withdraw",
                eligible = { _ -> Resupply.withdraws(null) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { task, _ -> Resupply.withdraw(task.actor) }),
            Method("engage",
                eligible = { _ -> Condition.ALWAYS },
                decompose = { task, _ -> TaskNetwork.sequence(ENGAGE_TASK.call(task)) }),
        )),
        CompoundTask(CARE_TASK, listOf<Method<EngageTask>>(
            Method("grenade",
                eligible = { _ ->
                    Condition { facts -> Grenades.throws(facts, UnderFire.inHole().evaluate(facts)) }
                },
                decompose = { task, facts -> TaskNetwork.sequence(Grenades.next(task.actor, facts)) }),
            SelfCare.method { it.actor },
            Method("treat",
                eligible = { _ -> MedicalCare.treats },
                score = { _, _ -> MedicalCare.PRIORITY },
                decompose = { task, facts -> MedicalCare.treat(task.actor, facts) }),
            Method("resupply",
                eligible = { _ -> Resupply.goes(null) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { task, facts -> Resupply.trip(task.actor, facts) }),
            Method("ammo_withdraw",
                eligible = { _ -> Resupply.withdraws(null) },
                score = { _, _ -> Resupply.PRIORITY },
                decompose = { task, _ -> Resupply.withdraw(task.actor) }),
        ) + FireAnswers.forRoot { it.actor } + listOf<Method<EngageTask>>(
            Method("fight",
                eligible = { _ ->
                    Condition { facts ->
                        if (facts.value(TacticalFacts.MOVABLE) == true) Verdict.Allowed
                        else Verdict.Rejected("busy")
                    }
                },
                decompose = { task, _ -> TaskNetwork.sequence(FIGHT_TASK.call(task)) }),
            Method("stand_by",
                eligible = { _ -> Condition { Verdict.Allowed } },
                decompose = { _, _ -> TaskNetwork.EMPTY }),
        )),
        Grenades.task(),
        MedicalCare.task(),
        SelfCare.task(),
        Resupply.tripTask(),
        Resupply.withdrawTask(),
        CompoundTask(ENGAGE_TASK, Engage.ORDER.map { move ->
            Method<EngageTask>(Engage.methodId(move),
                eligible = { task -> Engage.applies(move, task) },
                decompose = { task, facts ->
                    TaskNetwork.sequence(ENGAGE_UNIT.call(EngageUnit(
                        task.actor,
                        move,
                        facts.value(TacticalFacts.ENGAGE_UNITS) ?: 0,
                        facts.sidearm,
                        facts.value(ArmourFacts.RELEVANT))))
                })
        }),
        PrimitiveTask(ENGAGE_UNIT) { unit ->
            PrimitiveSpec(Engage.identity(unit),
                ActionSpec(ENGAGE, unit, setOf(ResourceKey(unit.actor, "motion")), timeoutTicks = Engage.UNIT_TIMEOUT),
                TaskContract(maintain = Engage.maintain(unit.move), completed = Engage.unitOver(unit)),
                planning = ownActor(unit.actor))
        },
        PrimitiveTask(COVER_MOVE_TASK) { move ->
            motion("cover_move", COVER_MOVE, move, move.actor,
                Condition.test(TacticalFacts.SHELTERED, "not_sheltered") { it })
        },
        PrimitiveTask(COVER_CYCLE_TASK) { cycle ->
            motion("cover_cycle:" + cycle.number, COVER_CYCLE, cycle, cycle.actor,
                Condition.test(TacticalFacts.COVER_CYCLES, "cycle_running") { it > cycle.number })
        },
        PrimitiveTask(DIG_TASK) { dig ->
            motion("dig:" + dig.number, DIG, dig, dig.actor,
                Condition.test(TacticalFacts.DIGS, "digging") { it > dig.number })
        },
        PrimitiveTask(HOLD_HOLE_TASK) { hold ->
            motion("hold_hole:" + hold.digs, HOLD_HOLE, hold, hold.actor, UnderFire.holdOver())
        },
        PrimitiveTask(LEAVE_HOLE_TASK) { leave ->
            motion("leave_hole", LEAVE_HOLE, leave, leave.actor,
                Condition.test(TacticalFacts.DIGS, "in_hole") { it == 0 })
        },
        CompoundTask(POST, listOf(Method<PositionIntent>("constrained_post",
            decompose = { intent, facts ->
                TaskNetwork.sequence(POSITION_UNIT.call(intent.copy(armour = facts.value(ArmourFacts.RELEVANT))))
            }))),
        PrimitiveTask(POSITION_UNIT) { intent ->
            position("position", intent, Condition.test(TacticalFacts.ARRIVED, "post_not_reached") { it })
        },
        CompoundTask(LEG, listOf(Method<MemberLeg>("constrained_leg",
            decompose = { leg, facts ->
                TaskNetwork.sequence(LEG_UNIT.call(leg.copy(
                    intent = leg.intent.copy(armour = facts.value(ArmourFacts.RELEVANT)))))
            }))),
        PrimitiveTask(LEG_UNIT) { leg ->
            position("leg:" + leg.number, leg.intent,
                Condition.test(TacticalFacts.AT_POST, "leg_post_not_reached") { it })
        },
        PrimitiveTask(PAUSE) { pause ->
            PrimitiveSpec("fire:" + pause.leg,
                ActionSpec(FIRE_PAUSE, pause, setOf(ResourceKey(pause.actor, "motion")), timeoutTicks = FIRE_PAUSE_TIMEOUT),
                TaskContract(maintain = Condition.test(TacticalFacts.MOVABLE, "higher_priority_action") { it }),
                planning = ownActor(pause.actor))
        },
    ) + ArmourResponse.tasks() + crewTasks.second + airTasks.second + tankTasks.second +
        DroneStrike.tasks { call -> TaskNetwork.sequence(ENGAGE_TASK.call(EngageTask(call.actor))) })

    /**
     * Must equal the size of neighbor_post's offset list, because attempts 1 to 4 index that list
     * directly.
     */
    private const val NEIGHBOR_ATTEMPTS = 4
    /**
     * Tick limit of the fire pause that follows each leg.
     */
    private const val FIRE_PAUSE_TIMEOUT = 200L
    /**
     * Tick limit for every motion() primitive and for positions whose duty commands movement;
     * other positions have no limit.
     */
    private const val COVER_TIMEOUT = 1200L

    // forward/side offsets from the anchor towards the focus
    private val CLOSER_STEPS = listOf(
        12.0 to 0.0,
        24.0 to 0.0,
        12.0 to 16.0,
        12.0 to -16.0,
        24.0 to 16.0,
        24.0 to -16.0,
        36.0 to 0.0,
    )
    /**
     * Floor on the distance a closer anchor must keep from the focus, used when the intent's own
     * standoff is smaller. CLOSER_STEPS above gives forward and side distances along the
     * anchor-to-focus direction.
     */
    private const val MIN_STANDOFF = 8.0

    /**
     * Each delegation claims the child's "command" resource and is issued with continuous = true. Its
     * node id is the child's id, so at most one delegation per child is identified in a network.
     */
    private fun delegate(): PrimitiveTask<DelegationTask> =
        PrimitiveTask(DELEGATE) { task ->
            PrimitiveSpec(task.child.id.toString(),
                ActionSpec(DelegationAction.KEY, task.copy(continuous = true),
                    setOf(ResourceKey(task.child, "command")), timeoutTicks = Long.MAX_VALUE),
                TaskContract())
        }

    /**
     * Node ids are the child ids, the same identity delegate() gives its primitive, so one network
     * holds at most one node per child.
     */
    private fun children(tasks: List<DelegationTask>): TaskNetwork =
        TaskNetwork(tasks.map { NetworkNode(it.child.id.toString(), DELEGATE.call(it)) })

    /**
     * One delegation per squad, with the attack roles applied through OperationTactics. A "secure"
     * node is added only when the mission has an area to secure.
     */
    private fun coordinate(mission: OperationMission, roles: AttackRoles): TaskNetwork {
        val nodes = mission.squads.map { squad ->
            NetworkNode(squad.agent.id.toString(),
                DELEGATE.call(DelegationTask(squad.agent, SQUAD.call(OperationTactics.apply(squad, roles)))))
        }
        return TaskNetwork(nodes + listOfNotNull(mission.secure?.let { NetworkNode("secure", SECURE_TASK.call(it)) }))
    }

    /**
     * A missing SIDEARM fact counts as false.
     */
    private val FactView.sidearm: Boolean
        get() = value(TacticalFacts.SIDEARM) == true

    /**
     * Builds the POSITION primitive shared by posts and legs.
     */
    private fun position(identity: String, intent: PositionIntent, completed: Condition): PrimitiveSpec {
        // The post stays valid while MOVABLE is true and, when the intent requires cover, while
        // COVER is true.
        val maintain = Condition.all(
            Condition.test(TacticalFacts.MOVABLE, "higher_priority_action") { it },
            if (intent.requireCover) Condition.test(TacticalFacts.COVER, "cover_lost") { it } else Condition.ALWAYS)
        // The motion resource is claimed according to intent.commandsMovement, while the timeout
        // follows intent.duty.commandsMovement.
        return PrimitiveSpec(identity,
            ActionSpec(POSITION, intent,
                if (intent.commandsMovement) setOf(ResourceKey(intent.actor, "motion")) else emptySet(),
                timeoutTicks = if (intent.duty.commandsMovement) COVER_TIMEOUT else Long.MAX_VALUE),
            TaskContract(
                if (intent.coveredBy.isNotEmpty()) {
                    // When other agents cover this intent, its first contract condition waits for
                    // SUPPORT_FIRING (reason "awaiting_support").
                    Condition.test(TacticalFacts.SUPPORT_FIRING, "awaiting_support") { it }
                } else {
                    // Intents with no coverers carry no such wait.
                    Condition.ALWAYS
                },
                maintain,
                // a post held on the spot never completes by itself
                if (intent.holdFeet) Condition { Verdict.Rejected("holding_feet") } else completed),
            planning = ownActor(intent.actor))
    }

    /**
     * Shared primitive shape for cover, dig and hole actions. Each claims the actor's motion,
     * times out after COVER_TIMEOUT, stays valid while MOVABLE is true and is planned only by its
     * owner.
     */
    private fun <P : Any> motion(identity: String, key: ActionKey<P>, parameters: P, actor: AgentId, completed: Condition): PrimitiveSpec =
        PrimitiveSpec(identity,
            ActionSpec(key, parameters, setOf(ResourceKey(actor, "motion")), timeoutTicks = COVER_TIMEOUT),
            TaskContract(
                maintain = Condition.test(TacticalFacts.MOVABLE, "higher_priority_action") { it },
                completed = completed),
            planning = ownActor(actor))

    /**
     * Planning gate that lets only the owning actor plan the primitive. A mismatch rejects with
     * "other_actor".
     */
    private fun ownActor(actor: AgentId): Condition = Condition { facts ->
        if (facts.owner == actor) Verdict.Allowed else Verdict.Rejected("other_actor")
    }

    private fun closer(intent: PositionIntent, failure: LocalPositionFailure): Verdict {
        // Example: with 6 failed attempts, step is 1, the second closer anchor.
        val step = failure.attempts - NEIGHBOR_ATTEMPTS - 1
        return when {
            // Moving closer needs most shots blocked, as computed by blind. For example,
            // rejections {blocked_shot: 2, no_cover: 2} give 4 >= 4, which is blind;
            // {blocked_shot: 1, no_cover: 2} give 2 >= 3, which is not; an empty map gives 0 >= 1,
            // which is not.
            !blind(failure) -> Verdict.Rejected("not_blind")
            // The step indexes the filtered list, so anchors removed for standoff shorten the
            // number of closer attempts available.
            step >= closerAnchors(intent).size -> Verdict.Rejected("closer_alternatives_exhausted")
            else -> Verdict.Allowed
        }
    }

    // at least half of the rejected posts had their shot blocked
    private fun blind(failure: LocalPositionFailure): Boolean =
        (failure.rejections["blocked_shot"] ?: 0) * 2 >= max(1, failure.rejections.values.sum())

    fun closerAnchors(intent: PositionIntent): List<Point3> {
        // Only intents with a focus get closer anchors.
        val focus = intent.focus ?: return emptyList()
        // Only FIRE and MOVE duties get closer anchors.
        if (intent.duty != CombatDuty.FIRE && intent.duty != CombatDuty.MOVE) return emptyList()
        val dx = focus.x - intent.anchor.x
        val dz = focus.z - intent.anchor.z
        val length = hypot(dx, dz)
        // A focus closer than 1 unit gives no usable direction.
        if (length < 1.0) return emptyList()
        val fx = dx / length
        val fz = dz / length
        // Forward runs along (fx, fz) and side along (-fz, fx). Example: anchor at the origin and
        // focus at z 40 give (0,12), (0,24), (-16,12), (16,12), (-16,24), (16,24) and (0,36). With
        // a standoff of at most 8, only (0,36), just 4 from the focus, is dropped.
        return CLOSER_STEPS
            .map { (forward, side) ->
                Point3(
                    intent.anchor.x + fx * forward - fz * side,
                    intent.anchor.y,
                    intent.anchor.z + fz * forward + fx * side)
            }
            .filter { hypot(it.x - focus.x, it.z - focus.z) >= max(intent.standoff, MIN_STANDOFF) }
    }

    /**
     * Exhaustive choice of the domain for each agent level.
     */
    fun at(level: AgentLevel): HtnDomain = when (level) {
        AgentLevel.OPERATION -> operation
        AgentLevel.SQUAD -> squad
        AgentLevel.TEAM -> team
        AgentLevel.NPC -> npc
    }
}

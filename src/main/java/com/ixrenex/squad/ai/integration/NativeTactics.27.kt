package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.AssignmentLedger
import com.ixrenex.squad.ai.coordination.DelegationAction
import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionStatus
import com.ixrenex.squad.ai.planning.PlanningResult
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.ArmourUnit
import com.ixrenex.squad.ai.tactics.Boarding
import com.ixrenex.squad.ai.tactics.CallOff
import com.ixrenex.squad.ai.tactics.CoverCycle
import com.ixrenex.squad.ai.tactics.CoverMove
import com.ixrenex.squad.ai.tactics.DigIn
import com.ixrenex.squad.ai.tactics.FirePause
import com.ixrenex.squad.ai.tactics.HoldHole
import com.ixrenex.squad.ai.tactics.LeaveHole
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.StationManning
import com.ixrenex.squad.ai.tactics.StrikeDuty
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.level.levelgen.Heightmap
import java.util.HashMap
import java.util.UUID

object NativeTactics {

    /** Per-`ServerLevel` bundle of the native action bindings and the state they share. */
    class World(
        val level: ServerLevel,
        private val actions: HashMap<UUID, NativePositionAction> = HashMap(),
        private val armour: HashMap<UUID, ArmourState> = HashMap(),
    ) {
        /**
         * When a position action replaces an earlier one for the same man, the outgoing action's
         * overwatch post is saved here under his UUID and passed to the new action, so the post
         * survives re-planning.
         */
        private val heldPosts = HashMap<UUID, HeldPost>()
        private val drones: DroneWorld = DroneWorld(level)
        /**
         * Read when a position action is built: failures are recorded against the stored intent
         * for that actor, or against the new intent when there is no entry.
         */
        private val goals = HashMap<AgentId, PositionIntent>()
        private val rides = HashMap<UUID, SquadRide>()
        private val stations: HashMap<AgentId, Map<UUID, UUID>> = HashMap()
        /**
         * One ledger per World, shared by every DelegationAction that this World's nodes create.
         */
        private val ledger = AssignmentLedger()

        private fun droneBinding() = ActionFactory<StrikeDuty> { ticket, duty ->
            require(ticket.owner.agent == duty.actor)
            // requireNotNull throws IllegalArgumentException if the actor's entity is absent from
            // this level or is not an NpcEntity.
            drones.action(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        private fun allotmentBindings(): List<ActionFactory<*>> = listOf(
            ActionFactory<Boarding> { ticket, boarding ->
                require(ticket.owner.agent == AgentId(AgentLevel.SQUAD, boarding.squad))
                Allotment(
                    boarding.seats,
                    extract = { (it as? Boarding)?.takeIf { next -> next.squad == boarding.squad }?.seats },
                    put = { seatPlan -> board(boarding.squad, seatPlan) },
                    clear = { rides.remove(boarding.squad) },
                )
            },
            ActionFactory<StationManning> { ticket, manning ->
                require(ticket.owner.agent == manning.team)
                Allotment(
                    manning.plan.men,
                    extract = { (it as? StationManning)?.takeIf { next -> next.team == manning.team }?.plan?.men },
                    put = { map -> stations[manning.team] = map },
                    clear = { stations.remove(manning.team) },
                )
            },
        )

        private fun coverBindings(): List<ActionFactory<*>> = listOf(
            ActionFactory<ArmourUnit> { ticket, unit ->
                require(ticket.owner.agent == unit.actor)
                val npc = coverActor(unit.actor)
                // getOrPut keeps one ArmourState per man, so it carries over between successive
                // ArmourUnit actions instead of resetting.
                NativeArmour(unit, npc, armour.getOrPut(npc.uuid) { ArmourState() })
            },
            ActionFactory<CoverMove> { ticket, move ->
                require(ticket.owner.agent == move.actor)
                val npc = coverActor(move.actor)
                NativeCoverMove(move, npc, coverOf(npc)) {
                    // The lambda re-reads on every call, so a known threat position always wins
                    // and the incoming-fire point is only the fallback, sampled at the current
                    // game time.
                    npc.threatPos ?: npc.incomingFire.point(level.gameTime)
                }
            },
            ActionFactory<CoverCycle> { ticket, cycle ->
                require(ticket.owner.agent == cycle.actor)
                val npc = coverActor(cycle.actor)
                NativeCoverCycle(cycle, npc, coverOf(npc))
            },
            ActionFactory<DigIn> { ticket, dig ->
                require(ticket.owner.agent == dig.actor)
                val npc = coverActor(dig.actor)
                NativeDig(dig, npc, coverOf(npc))
            },
            ActionFactory<HoldHole> { ticket, hold ->
                require(ticket.owner.agent == hold.actor)
                val npc = coverActor(hold.actor)
                NativeHoldHole(npc, coverOf(npc))
            },
            ActionFactory<LeaveHole> { ticket, leave ->
                require(ticket.owner.agent == leave.actor)
                val npc = coverActor(leave.actor)
                NativeLeaveHole(npc, coverOf(npc))
            },
        )

        /**
         * Every binding factory is created fresh inside the lambda handed to planner.ensure; the
         * shared maps, the drone world and the ledger stay per-World.
         */
        fun ensure(id: AgentId, planner: HierarchicalPlanner): HierarchicalPlanner.Node = planner.ensure(id) {
            // Each new position action is stored in actions under the actor's UUID, replacing the
            // previous one for that man.
            CaptureNode(
                id = id,
                bindings = ActionBindings(
                    factories = listOf<ActionFactory<*>>(droneBinding()) + allotmentBindings() + coverBindings() + listOf(
                        ActionFactory<AreaControlTask> { ticket, task ->
                            require(ticket.owner.agent == AgentId(AgentLevel.OPERATION, task.operation))
                            // The ticket must belong to the operation-level agent of the task's
                            // operation; otherwise require throws.
                            AreaControlAction(this@World, task)
                        },
                        ActionFactory<CallOff> { ticket, callOff ->
                            require(ticket.owner.agent == AgentId(AgentLevel.OPERATION, callOff.operation))
                            CallOffAction(this@World, callOff)
                        },
                        // Ticket-scoped, so the owner check does not apply: the brief goes to
                        // whichever leader received it.
                        ActionFactory<DelegationTask> { ticket, task ->
                            DelegationAction(ticket, task, ledger)
                        },
                        ActionFactory<FirePause> { ticket, pause ->
                            require(ticket.owner.agent == pause.actor)
                            // As with drones, a missing or non-NpcEntity actor makes the factory
                            // throw rather than build an action.
                            firePause(pause, requireNotNull(level.getEntity(pause.actor.id) as? NpcEntity))
                        },
                    ),
                    positions = { ticket, intent ->
                        require(ticket.owner.agent == intent.actor)
                        val original = goals[intent.actor] ?: intent
                        val npc = requireNotNull(level.getEntity(intent.actor.id) as? NpcEntity)
                        // Keep the overwatch post of the action being replaced.
                        actions[intent.actor.id]?.overwatchPost?.let { heldPosts[intent.actor.id] = it }
                        val action = NativePositionAction(
                            intent, npc,
                            snapshot = { npc.squadId?.let { combatView(it) } },
                            onResolve = { failed, rejections, searched ->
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
                            post = heldPosts[intent.actor.id],
                        )
                        actions[intent.actor.id] = action
                        action
                    },
                    onFailed = { event ->
                        if (event.report.status == ExecutionStatus.FAILED) {
                            // onFailed can receive other statuses, but only FAILED is logged and
                            // traced.
                            DebugFlags.log(LogGroup.ORDER, "[htn] actor={} event=action_failed reason={}", id.id, event.report.reason)
                            // The trace is built only while DecisionTrace is on, so normal runs
                            // pay only for the log call.
                            if (DecisionTrace.on) traceAction(id, event.report.reason)
                        }
                    },
                ),
                onStarted = { event ->
                    if (DecisionTrace.on) tracePlanning(id, event)
                },
                onFinished = { feedback ->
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
                },
            )
        }
    }
}

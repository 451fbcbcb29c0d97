package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.DelegationAction
import com.ixrenex.squad.ai.coordination.DelegationTask
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.ActionBinding
import com.ixrenex.squad.ai.planning.ActionRegistry
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionTicket
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.planning.HtnPlan
import com.ixrenex.squad.ai.planning.PlanRuntime
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.planning.ResourceLeases
import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.CallOff
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.FirePause
import com.ixrenex.squad.ai.tactics.ManoeuvreAssessment
import com.ixrenex.squad.ai.tactics.OperationManoeuvre
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.ai.tactics.SquadApproaches
import com.ixrenex.squad.ai.tactics.SquadManners
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.StationPlan
import com.ixrenex.squad.ai.tactics.TacticalDomain
import com.ixrenex.squad.ai.tactics.TacticalFacts
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import java.util.UUID

class NativeTactics {

    /** The planning world: agents, their facts, and the records their chosen plans leave behind. */
    private class World(private val level: ServerLevel) {
        /**
         * Insertion order is kept, so iteration follows agent creation order.
         */
        private val agents = LinkedHashMap<AgentId, PlanningAgent>()
        private val fireSupport = FireSupportWorld(level)
        private val air = AirWorld(level)
        private val tanks = TankWorld(level)

        val areaClocks = HashMap<UUID, AreaControlClock>()
        private val areaObservedAt = HashMap<UUID, Long>()

        private val attacks = HashMap<UUID, AttackProgress>()
        /** Inputs the operation estimated for its manoeuvre. */
        private val manoeuvreInputs = HashMap<UUID, ManoeuvreAssessment>()
        private val manoeuvreGroups = HashMap<UUID, SectorGroup>()

        /** The operation's manoeuvre, published to its children through the operation facts. */
        private val operationManoeuvres = HashMap<UUID, OperationManoeuvre>()

        private val leases = ResourceLeases()

        private val missions = HashMap<UUID, SquadMission>()

        /** Each squad's combat strategy and the time it was chosen. */
        private val strategies = HashMap<UUID, Pair<CombatStrategy, Long>>()

        private val situations = HashMap<UUID, CombatSituation>()

        /** Flank approaches chosen by the squad plans, kept only while the flank is open. */
        private val approaches = HashMap<UUID, SquadApproach>()

        private val stationsDue = HashMap<AgentId, StationPlan>()

        /** When each squad last left the regroup strategy. */
        private val regroupEnds = HashMap<UUID, Long>()

        /**
         * An agent and its action bindings are built once per id, on first use. Every agent's
         * runtime shares the one `leases` instance.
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
            PlanningAgent(
                id,
                TacticalDomain.at(id.level),
                PlanRuntime(factory, leases) { event -> onRuntimeEvent(id, event) },
                { onPlanningEvent(id, it) },
                { feedback -> onFeedback(id, feedback) },
            )
        }

        // Keeps the NPC's fire held for as long as the pause lasts.
        private fun firePause(pause: FirePause, npc: NpcEntity) = object : ActionExecution {
            override fun tick(now: Long): Boolean {
                // Returning false ends the execution. A dead NPC or an elapsed pause stops it
                // before fire is held again.
                if (!npc.isAlive || pause.over(now)) return false
                npc.holdFire(now)
                return true
            }
        }

        /**
         * Records the squad's choices from the plan's first task node: the flank approach
         * (fourth path segment, kept only while the flank is open) and the combat strategy
         * (second path segment).
         */
        private fun recordManner(squad: UUID, plan: HtnPlan, now: Long) {
            // A plan with no tasks returns here, leaving the recorded approach and strategy
            // untouched. Segments are read by position, so a node path shorter than four segments
            // clears the approach.
            val parts = plan.tasks.firstOrNull()?.node?.split('/') ?: return
            // An approach named by the plan is still dropped while the flank is closed, and that
            // removes any earlier approach.
            val approach = parts.getOrNull(3)?.let(SquadApproaches::of)?.takeIf { flankOpen(squad, now) }
            if (approach == null) {
                approaches.remove(squad)
            } else if (approaches.put(squad, approach) != approach) {
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=approach to={}", squad, approach)
            }
            // A missing or unrecognised strategy segment ends here, after the approach has already
            // been updated; the previous strategy stays.
            val strategy = parts.getOrNull(1)?.let(SquadManners::of) ?: return
            val old = strategies[squad]?.first
            // Re-choosing the same strategy keeps its original timestamp, so the time always marks
            // when that strategy was first chosen.
            if (old == strategy) return
            // Only leaving REGROUP records a time; entering it does not.
            if (old == CombatStrategy.REGROUP) {
                regroupEnds[squad] = now
            }
            strategies[squad] = strategy to now
            // Scores are null when no situation is recorded for the squad, and only strategies
            // whose rules allow the situation are scored.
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
            val empty = FactSnapshot(id, now)
            return when (id.level) {
                AgentLevel.OPERATION -> operationFacts(empty)
                AgentLevel.SQUAD -> squadFacts(empty)
                AgentLevel.TEAM -> when {
                    // The rosters are checked in this order, so an id in several rosters gets
                    // fire-support facts. An id in none gets ground facts.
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
            // The first mission listing this team wins. A team in no mission reports COVER_STALLED
            // as false.
            val squad = missions.entries.firstOrNull { (_, mission) -> mission.teams.any { it.agent == id } }?.key
            // STATIONS is observed only while a station plan is due for this team.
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
            // Until the area has been observed there is no AREA_SECURED fact at all. A reading
            // taken at tick 100 expires at 111. A missing clock reads as not secured.
            if (observed != null) {
                // The area reading stays valid for 11 ticks after it was observed.
                result = result.observe(
                    TacticalFacts.AREA_SECURED,
                    areaClocks[id]?.completed ?: false,
                    observed,
                    expiresAt = observed + 11,
                )
            }
            attacks[id]?.let { result = result.observe(TacticalFacts.ATTACK_PHASE, it.phase) }
            manoeuvreInputs[id]?.let { result = result.observe(TacticalFacts.MANOEUVRE_INPUT, it) }
            operationManoeuvres[id]?.let { result = result.observe(TacticalFacts.MANOEUVRE, it) }
            return result
        }

        private fun recordChoice(id: AgentId, plan: HtnPlan) {
            // Only operation and squad plans leave a record, timed by the level's game time; team
            // and NPC choices are ignored.
            when (id.level) {
                AgentLevel.OPERATION -> recordManoeuvre(id.id, plan, level.gameTime)
                AgentLevel.SQUAD -> recordManner(id.id, plan, level.gameTime)
                else -> {}
            }
        }

        /**
         * All three records go together, so the operation facts stop publishing both the manoeuvre
         * and its inputs. Attack progress and area clocks are kept.
         */
        private fun forgetManoeuvre(operation: UUID) {
            manoeuvreInputs.remove(operation)
            manoeuvreGroups.remove(operation)
            operationManoeuvres.remove(operation)
        }
    }
}

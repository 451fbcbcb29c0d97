package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.AssignmentLedger
import com.ixrenex.squad.ai.coordination.AssignmentStatus
import com.ixrenex.squad.ai.coordination.AssignmentTicket
import com.ixrenex.squad.ai.coordination.AssignmentView
import com.ixrenex.squad.ai.coordination.ChildReport
import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.OperationStatus
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.ExecutionStatus
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.planning.PlanningStatus
import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackPhase
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.SquadApproach
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadReports
import net.minecraft.server.level.ServerLevel
import java.util.UUID

class NativeTactics {

    internal class World(
        private val level: ServerLevel, private val operations: OperationRegistry,
        private val strategies: HashMap<java.util.UUID, Pair<CombatStrategy, Long>>,
        private val approaches: HashMap<java.util.UUID, SquadApproach>,
        private val boundTurns: HashMap<java.util.UUID, BoundState>,
        private val failures: HashMap<java.util.UUID, LocalPositionFailure>,
        private val areaTasks: HashMap<java.util.UUID, AreaControlTask>,
        val areaClocks: HashMap<java.util.UUID, AreaControlClock>,
        private val completions: HashMap<java.util.UUID, AreaControlTask>,
        private val attacks: HashMap<java.util.UUID, AttackProgress>,
        private val assignments: HashMap<AgentId, AssignmentView>,
        private val ledger: AssignmentLedger,
        private val sequences: HashMap<AssignmentTicket, Long>
    ) {

        fun holdsArea(squad: java.util.UUID) = areaTasks.values.any { squad in it.commands.keys }

        fun strategyOf(squad: java.util.UUID) = strategies[squad]?.first
        fun approachOf(squad: java.util.UUID) = approaches[squad]
        fun boundTurnOf(squad: java.util.UUID) = boundTurns[squad]?.turn?.number

        // 直近 200 tick 以内の失敗だけを数える
        fun postFailuresOf(actor: java.util.UUID) =
            failures[actor]?.takeIf { level.gameTime < it.failedAt + 200L }?.attempts ?: 0

        fun attackPhase(operation: java.util.UUID): AttackPhase? = attacks[operation]?.phase

        private fun currentAreaTask(operation: java.util.UUID) = areaTasks[operation]

        private fun finishAreas() {
            val squads = SquadManager.get(level)
            for (task in completions.values.toList()) {
                val clock = areaClocks[task.operation]
                if (clock?.completed != true) continue
                // Squads that no longer exist are dropped, so the size check below rejects the
                // whole task.
                val members = task.commands.keys.mapNotNull { squads.get(it) }
                // 全員が委任時のコマンドのまま、まだ attack 中なら一斉に完了。
                // 部分集合になった場合はまるごと完了させない
                if (members.size != task.commands.size) continue
                if (members.any { commandToken(it) != task.commands[it.id] || it.order != SquadOrder.ATTACK }) continue
                for (squad in members) {
                    ExperienceAwards.objective(level.server, squad)
                    squads.completeCommand(squad.id, "occupied_and_inspected_area")
                    SquadReports.holding(level.server, squad, SquadOrder.ATTACK)
                    squads.setOrder(squad.id, SquadOrder.DEFEND)
                }
                operations.finish(task.operation, OperationStatus.COMPLETED)
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=attack_completed reason=occupied_and_inspected_area heldTicks={}",
                    task.operation, areaClocks[task.operation]?.heldTicks,
                )
            }
            // Tasks skipped above are also dropped here and are not retried on a later call.
            completions.clear()
        }

        private fun report(agent: PlanningAgent, now: Long) {
            // Agents without an assignment view report nothing.
            val assignment = assignments[agent.agent] ?: return
            val reports = agent.runtime.reports.values
            val status = when {
                // The order of these checks matters. Success needs both the planning status and
                // the runtime flag. Any FAILED report outranks SUSPENDED ones.
                agent.status == PlanningStatus.COMPLETED && agent.runtime.completed -> AssignmentStatus.SUCCEEDED
                reports.any { it.status == ExecutionStatus.FAILED } -> AssignmentStatus.WAITING
                // isNotEmpty is needed because all() is true on an empty collection, which would
                // turn an agent with no reports into WAITING.
                reports.isNotEmpty() && reports.all { it.status == ExecutionStatus.SUSPENDED } -> AssignmentStatus.WAITING
                else -> AssignmentStatus.ACTIVE
            }
            // Sequence numbers count up per ticket, starting at 1 for the first report. merge
            // never yields null here because the value it stores is never null.
            val sequence = sequences.merge(assignment.ticket, 1L, Long::plus)!!
            // Evidence is sent only with SUCCEEDED. Other statuses report an empty list.
            val evidence = if (status == AssignmentStatus.SUCCEEDED) reports.flatMap { it.evidence } else emptyList()
            // The reason comes from the first FAILED or SUSPENDED report, and is null when there
            // is none.
            val reason = reports.firstOrNull { it.status in setOf(ExecutionStatus.FAILED, ExecutionStatus.SUSPENDED) }?.reason
            ledger.report(ChildReport(assignment.ticket, sequence, now, status, evidence, reason, assignment.revision), now)
        }
    }
}

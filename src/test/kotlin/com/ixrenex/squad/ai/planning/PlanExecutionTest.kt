/*
 * Tests PlanRuntime, which runs an installed HtnPlan's tasks as action executions each tick
 * against the given facts, and PlanningAgent, which plans a command and hands the plan to that
 * runtime. Script is the ActionFactory: each created action returns the update scripted under its
 * ticket identity, Running by default, and logs starts, suspensions, resumes and cancellations, so
 * tests check both the reported status and the calls the runtime made. runtime.reports maps node
 * ids to status, reason, ticket and evidence.
 */
package com.ixrenex.squad.ai.planning

import com.ixrenex.squad.ai.planning.ExecutionStatus.COMPLETED
import com.ixrenex.squad.ai.planning.ExecutionStatus.FAILED
import com.ixrenex.squad.ai.planning.ExecutionStatus.RUNNING
import com.ixrenex.squad.ai.planning.ExecutionStatus.SUSPENDED
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.UUID

/** Actions that answer what the test scripts, and log what the runtime asks of them. */
private class Script : ActionFactory {
    val answer = mutableMapOf<String, ActionUpdate>()
    val log = mutableListOf<String>()

    override fun create(ticket: ExecutionTicket, spec: ActionSpec<*>): ActionExecution = object : ActionExecution {
        // answer is keyed by this identity: the node id for tasks built by task(), the primitive's
        // name for planned tasks.
        val name = ticket.identity
        // start returns the first tick's answer, so a scripted result can land on the start tick.
        override fun start(now: Long): ActionUpdate { log += "start:$name"; return tick(now) }
        override fun tick(now: Long) = answer[name] ?: ActionUpdate.Running
        override fun suspend(now: Long, reason: String) { log += "suspend:$name:$reason" }
        override fun resume(now: Long) { log += "resume:$name" }
        override fun cancel(now: Long, reason: String) { log += "cancel:$name:$reason" }
    }
}

class PlanExecutionTest {
    private val script = Script()
    private val runtime = PlanRuntime(script, ResourceLeases())
    private val facts = FactSnapshot(Tiny.agent, 0)
    private val open = facts.observe(Tiny.DOOR, true)
    private val shut = facts.observe(Tiny.DOOR, false)
    private val feedback = mutableListOf<PlanningFeedback>()

    /**
     * Completion needs evidence, so this carries one item observed at the given time.
     */
    private fun done(at: Long) = ActionUpdate.Completed(listOf(ActionEvidence("seen", at)))
    private fun task(node: String, contract: TaskContract = TaskContract(), after: Set<String> = emptySet(), timeout: Long = 600) =
        PlannedTask(node, PrimitiveSpec(node, ActionSpec(Tiny.ACT, node, timeoutTicks = timeout), contract), after)
    private fun install(vararg tasks: PlannedTask, guards: List<PlanGuard> = emptyList()) =
        assertTrue(runtime.install(HtnPlan(Tiny.owner, tasks.toList(), guards, emptyList()), facts))
    private fun status(node: String) = runtime.reports.getValue(node).let { it.status to it.reason }
    private fun agent(vararg defs: TaskDefinition<*>) =
        PlanningAgent(Tiny.agent, Tiny.domain(*defs), runtime, feedback = { feedback += it })
            .apply { command(UUID(0, 2), Tiny.call("enter"), facts) }

    @Test
    fun `an agent plans a command, runs its steps in order and completes`() {
        val agent = agent(Tiny.compound("enter", Tiny.m("m", "open", "walk")), Tiny.prim("open"), Tiny.prim("walk"))

        agent.tick(facts.at(1))
        assertEquals(PlanningStatus.EXECUTING, agent.status)
        // walk comes after open, so it waits suspended until open completes.
        assertEquals(SUSPENDED to "dependency_pending", status("walk"))
        script.answer["open"] = done(1)
        agent.tick(facts.at(2))
        script.answer["walk"] = done(2)
        agent.tick(facts.at(3))

        assertEquals(PlanningStatus.COMPLETED, agent.status)
        // Completed actions are neither suspended nor cancelled, so only starts are logged.
        assertEquals(listOf("start:open", "start:walk"), script.log)
        assertTrue(feedback.single().result is PlanningResult.Ready)
    }

    @Test
    fun `a failing guard or maintain condition suspends its task until it holds again`() {
        install(task("root/m/0"), task("b", TaskContract(maintain = Tiny.doorOpen)), task("c"),
            guards = listOf(PlanGuard("root/m", Tiny.doorOpen)))
        runtime.tick(open.at(1))

        runtime.tick(shut.at(2))
        assertEquals(SUSPENDED to "door_shut", status("root/m/0"))
        assertEquals(SUSPENDED to "door_shut", status("b"))
        assertEquals(RUNNING to null, status("c"))
        runtime.tick(facts.at(3))
        // With the fact absent the reason becomes unknown:door.open instead of door_shut.
        assertEquals(SUSPENDED to "unknown:door.open", status("b"))

        runtime.tick(open.at(4))
        assertEquals(RUNNING to null, status("b"))
        assertTrue(script.log.containsAll(listOf("suspend:b:door_shut", "resume:b")))
    }

    @Test
    fun `a completion counts only with evidence and a confirming completion contract`() {
        install(task("a"), task("b", TaskContract(completed = Tiny.doorOpen)))
        // Empty evidence makes this completion invalid.
        script.answer["a"] = ActionUpdate.Completed(emptyList())
        script.answer["b"] = done(1)

        runtime.tick(shut.at(1))
        assertEquals(FAILED to "invalid_completion_evidence", status("a"))
        // b has evidence, but its completed condition fails on the shut door, so it waits until
        // the door opens.
        assertEquals(SUSPENDED to "unconfirmed_completion:door_shut", status("b"))

        runtime.tick(open.at(2))
        assertEquals(COMPLETED to null, status("b"))
        assertEquals(done(1).evidence, runtime.reports.getValue("b").evidence)
    }

    @Test
    fun `a failed predecessor stops its dependents from ever starting`() {
        install(task("a"), task("b", after = setOf("a")))
        script.answer["a"] = ActionUpdate.Failed("blocked")

        runtime.tick(facts.at(1))
        runtime.tick(facts.at(2))

        assertEquals(SUSPENDED to "dependency_failed", status("b"))
        // a is cancelled with its failure reason and b never starts.
        assertEquals(listOf("start:a", "cancel:a:blocked"), script.log)
        assertFalse(runtime.completed)
    }

    @Test
    fun `only running time outside deferrals counts towards the active timeout`() {
        install(task("a", timeout = 10))
        runtime.tick(facts.at(0))
        script.answer["a"] = ActionUpdate.Deferred("wait")
        runtime.tick(facts.at(5))
        script.answer["a"] = ActionUpdate.Running
        // Running from 0 to 5 counts 5 ticks and the deferral up to 100 counts none, so a is still
        // within its limit of 10.
        runtime.tick(facts.at(100))
        assertEquals(RUNNING to null, status("a"))

        runtime.tick(facts.at(106))
        // 5 plus 6 more ticks from 100 to 106 is 11, over the limit of 10.
        assertEquals(FAILED to "active_timeout", status("a"))
        assertEquals("cancel:a:active_timeout", script.log.last())
    }

    @Test
    fun `external updates are refused before the start and for a stale ticket after reinstalling`() {
        install(task("a"))
        runtime.tick(facts.at(1))
        val stale = runtime.reports.getValue("a").ticket
        runtime.clear(2, "new_command")
        install(task("a"))
        val fresh = runtime.reports.getValue("a").ticket
        // No tick has run since reinstalling, so the fresh task has not started and the update is
        // refused.
        assertFalse(runtime.accept(fresh, done(2), facts.at(2)))
        runtime.tick(facts.at(3))

        // The node id is the same, but clearing the runtime invalidated the old ticket.
        assertFalse(runtime.isLive(stale))
        assertFalse(runtime.accept(stale, done(3), facts.at(3)))
        assertTrue(runtime.accept(fresh, done(3), facts.at(3)))
        assertTrue(runtime.completed)
    }

    @Test
    fun `an agent that cannot plan waits and replans only once the facts it read change`() {
        val agent = agent(Tiny.compound("enter", Tiny.m("door", "walk", eligible = Tiny.doorOpen)), Tiny.prim("walk"))

        agent.tick(facts.at(1))
        assertEquals(PlanningStatus.WAITING_FOR_FACTS, agent.status)
        agent.tick(shut.at(2))
        // With the fact known and the door shut, the only method is rejected and the agent is
        // blocked.
        assertEquals(PlanningStatus.BLOCKED, agent.status)
        agent.tick(shut.at(3))
        // The facts at tick 3 match those read, so there is no replan and no new feedback.
        assertEquals(2, feedback.size)

        // Opening the door changes a fact the planner read, so the agent replans and starts walk.
        agent.tick(open.at(4))
        assertEquals(PlanningStatus.EXECUTING, agent.status)
        assertEquals(listOf("start:walk"), script.log)
    }
}

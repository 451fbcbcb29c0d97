/*
 * Tests HtnPlanningSession, which decomposes a root task call against an HtnDomain and a
 * FactSnapshot into a plan of primitive tasks with node paths, dependencies and guards. Tiny
 * builds small domains in which every task takes a String parameter, every primitive acts through
 * one ActionKey, and the only fact is whether the door is open. Results are Ready, Failed with
 * reasons, or WaitingForFacts, and each method verdict is passed to the session's event callback.
 */
package com.ixrenex.squad.ai.planning

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.UUID

/** A small string-parameter domain kit shared by the planning tests. */
internal object Tiny {
    val agent = AgentId(AgentLevel.NPC, UUID(0, 1))
    val owner = PlanOwner(agent, UUID(0, 2))
    val DOOR = FactKey("door.open", Boolean::class.javaObjectType)
    val ACT = ActionKey("act", String::class.java)
    /**
     * Passes when the door fact is true and rejects with door_shut when false; when the fact is
     * absent, planning waits for it.
     */
    val doorOpen = Condition.test(DOOR, "door_shut") { it }

    fun call(name: String) = TaskKey(name, String::class.java).call("x")
    fun prim(name: String, pre: Condition = Condition.ALWAYS, effects: Effects = Effects.NONE) =
        PrimitiveTask(TaskKey(name, String::class.java)) { p -> PrimitiveSpec(name, ActionSpec(ACT, p), TaskContract(pre), effects) }
    /**
     * Decomposes into a fixed network of the given nodes.
     */
    fun net(vararg nodes: NetworkNode) = Method<String>("m", decompose = { _, _ -> TaskNetwork(nodes.toList()) })
    /**
     * Decomposes into the steps in sequence; the 0.5 default score is what ties compete on in the
     * ordering test.
     */
    fun m(id: String, vararg steps: String, score: Double = 0.5, eligible: Condition = Condition.ALWAYS) =
        Method<String>(id, { eligible }, { _, _ -> UtilityScore(score) }, { _, _ -> TaskNetwork.sequence(*steps.map(::call).toTypedArray()) })
    fun compound(name: String, vararg methods: Method<String>) = CompoundTask(TaskKey(name, String::class.java), methods.toList())
    fun domain(vararg defs: TaskDefinition<*>) = HtnDomain(AgentLevel.NPC, defs.toList())
}

class HtnPlanningSessionTest {
    private val facts = FactSnapshot(Tiny.agent, 100)
    private val events = mutableListOf<PlanningEvent>()

    private fun plan(domain: HtnDomain, at: FactSnapshot = facts) =
        HtnPlanningSession(domain, Tiny.owner, Tiny.call("enter"), at, event = { events += it }).advance(10_000)
    private fun ready(domain: HtnDomain) = (plan(domain) as PlanningResult.Ready).plan

    @Test
    fun `a compound task becomes an ordered plan whose later steps see earlier effects`() {
        val domain = Tiny.domain(Tiny.compound("enter", Tiny.m("through_door", "open", "walk")),
            Tiny.prim("open", effects = Effects.NONE.set(Tiny.DOOR, true)),
            Tiny.prim("walk", Tiny.doorOpen))

        // the door is shut in the world; only the predicted effect of "open" lets "walk" plan
        val plan = (plan(domain, facts.observe(Tiny.DOOR, false)) as PlanningResult.Ready).plan

        // Node paths read root/method/index; walk waits on open's node, and the method's scope
        // gets a guard.
        assertEquals(listOf("open", "walk"), plan.tasks.map { it.spec.identity })
        assertEquals(setOf("root/through_door/0"), plan.tasks[1].after)
        assertEquals(listOf("root/through_door"), plan.guards.map { it.scope })
    }

    @Test
    fun `a compound task with no applicable method fails with the methods' reasons`() {
        val domain = Tiny.domain(Tiny.prim("walk"), Tiny.compound("enter",
            Tiny.m("door", "walk", eligible = { Verdict.Rejected("locked") }),
            Tiny.m("window", "walk", eligible = { Verdict.Rejected("too_high") })))

        // Each method's rejection reason is listed, in the order the methods were tried.
        assertEquals(PlanningResult.Failed(listOf("locked", "too_high")), plan(domain))
        assertEquals(listOf("door", "window"), events.map { it.method })
    }

    @Test
    fun `missing facts make planning wait for them rather than fail`() {
        val domain = Tiny.domain(Tiny.prim("walk"), Tiny.compound("enter",
            Tiny.m("door", "walk", eligible = Tiny.doorOpen),
            Tiny.m("window", "walk", eligible = { Verdict.Rejected("too_high") })))

        // The door fact is missing, so the session waits for door.open instead of failing,
        // although the other method is rejected.
        assertEquals(PlanningResult.WaitingForFacts(setOf("door.open")), plan(domain))
        assertTrue(plan(domain, facts.observe(Tiny.DOOR, true)) is PlanningResult.Ready)
    }

    @Test
    fun `methods are tried best score first, ties by id, backtracking past a failing primitive`() {
        val domain = Tiny.domain(Tiny.prim("walk"), Tiny.prim("climb", { Verdict.Rejected("no_ladder") }),
            Tiny.compound("enter", Tiny.m("b", "walk"), Tiny.m("a", "walk"), Tiny.m("c", "climb", score = 0.9)))

        // c scores 0.9 and is tried first, but climb is rejected, so planning backtracks; a and b
        // tie at 0.5 and a wins by id.
        assertEquals("root/a/0", ready(domain).tasks.single().node)
        assertTrue(PlanningEvent("root/c/0", null, Verdict.Rejected("no_ladder")) in events)
    }

    @Test
    fun `successors wait on every tail of an expanded network and an empty network passes its predecessors on`() {
        val domain = Tiny.domain(Tiny.prim("left"), Tiny.prim("right"), Tiny.prim("walk"),
            Tiny.compound("enter", Tiny.m("m", "pair", "noop", "walk")),
            Tiny.compound("pair", Tiny.net(NetworkNode("p", Tiny.call("left")), NetworkNode("q", Tiny.call("right")))),
            Tiny.compound("noop", Tiny.net()))

        val tasks = ready(domain).tasks.associateBy { it.spec.identity }

        assertEquals(setOf("left", "right", "walk"), tasks.keys)
        // walk waits on both p and q, the tails of pair's network, while noop's empty network adds
        // nothing and passes those predecessors on.
        assertEquals(setOf("root/m/0/m/p", "root/m/0/m/q"), tasks.getValue("walk").after)
    }

    @Test
    fun `unordered primitives writing different values to one fact conflict`() {
        val domain = Tiny.domain(Tiny.prim("walk"),
            Tiny.prim("open", effects = Effects.NONE.set(Tiny.DOOR, true)),
            Tiny.prim("shut", effects = Effects.NONE.set(Tiny.DOOR, false)),
            Tiny.compound("enter", Tiny.net(NetworkNode("a", Tiny.call("open")), NetworkNode("b", Tiny.call("shut")),
                NetworkNode("c", Tiny.call("walk"), after = setOf("a", "b")))))

        // open and shut are unordered with respect to each other and write different values to
        // door.open.
        assertEquals(PlanningResult.Failed(listOf("conflicting_parallel_effects:door.open")), plan(domain))
    }

    @Test
    fun `a call with no definition in the domain fails as undefined`() {
        assertEquals(PlanningResult.Failed(listOf("undefined_task:fly")), plan(Tiny.domain(Tiny.compound("enter", Tiny.m("m", "fly")))))
    }

    @Test
    fun `runaway decomposition is stopped by the depth limit and by the work limit`() {
        val domain = Tiny.domain(Tiny.compound("enter", Tiny.m("again", "enter")))
        fun session(depth: Int, work: Int) = HtnPlanningSession(domain, Tiny.owner, Tiny.call("enter"), facts, work, depth).advance(1000)

        // With depth 6 the self-recursion hits the depth limit before 100 units of work; with
        // depth 64 and work 5, work runs out first and limitReached is set.
        assertEquals(PlanningResult.Failed(listOf("decomposition_depth")), session(6, 100))
        assertEquals(PlanningResult.Failed(listOf("planning_work_limit"), limitReached = true), session(64, 5))
    }

    @Test
    fun `a session and its plan tell whether any fact read, even on a discarded branch, has changed`() {
        val domain = Tiny.domain(Tiny.prim("walk"), Tiny.compound("enter",
            Tiny.m("door", "walk", score = 0.9, eligible = Tiny.doorOpen), Tiny.m("window", "walk", score = 0.1)))
        val shut = facts.observe(Tiny.DOOR, false)
        val session = HtnPlanningSession(domain, Tiny.owner, Tiny.call("enter"), shut)

        val plan = (session.advance(100) as PlanningResult.Ready).plan

        // The door method scores higher but fails on the shut door, so window is chosen.
        assertEquals("root/window/0", plan.tasks.single().node)
        // Only the snapshot time changed, so the read facts still match.
        assertTrue(session.inputUnchanged(shut.at(200)))
        assertFalse(session.inputUnchanged(shut.observe(Tiny.DOOR, true)))
        // A forgotten fact also counts as changed, and the plan judges it as the session does.
        assertFalse(plan.inputUnchanged(shut.forget(Tiny.DOOR)))
    }
}

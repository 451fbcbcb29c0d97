/*
 * Builds hierarchical planner methods for an agent under fire, each pairing a condition from
 * UnderFire with a decomposition into a TaskNetwork of tactical tasks. The root methods send a
 * lone fired-on agent to the answer-fire task and an agent in a hole to the hole task. The cover
 * methods choose among taking cover, digging in, holding in the open and falling back. The hole
 * methods choose among leaving, digging deeper and holding. Decompositions read DIGS, FIRE_SECTOR,
 * COVER_CYCLES and armour relevance from the FactView; FIRE_SECTOR, and DIGS in the hole branches,
 * are read with !!, so those facts must be set when those branches decompose.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Method
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork

/**
 * Planner methods for agents under fire.
 */
object FireAnswers {
  /**
   * Task key for the decomposition of the under_fire root method, carrying an EngageTask payload.
   */
  val ANSWER_TASK = TaskKey<EngageTask>("npc.answer_fire", EngageTask::class.java)
  /**
   * Task key for the in_hole root method; its payload type is also EngageTask, so only the key
   * distinguishes it from ANSWER_TASK.
   */
  val HOLE_TASK = TaskKey<EngageTask>("npc.hole", EngageTask::class.java)

  /**
   * The actor function maps the planner's call parameter P to the agent. Both branches build
   * EngageTask with forward = false, so neither lets the actor advance to contact.
   */
  fun <P : Any> forRoot(actor: (P) -> AgentId): List<Method<P>> = listOf(
    Method("under_fire", { _ -> UnderFire.firedOnAlone }, decompose = { call, _ ->
      TaskNetwork.sequence(ANSWER_TASK.call(EngageTask(actor(call), forward = false)))
    }),
    Method("in_hole", { _ -> UnderFire.inHole() }, decompose = { call, _ ->
      TaskNetwork.sequence(HOLE_TASK.call(EngageTask(actor(call), forward = false)))
    })
  )

  /**
   * Shared cover branches: take cover when some is left, dig in when there is
   * none, then either hold in the open (**[holdOpen]**) or fall back.
   */
  fun <P : Any> cover(
    actor: (P) -> AgentId,
    holdOpen: (P, FactView) -> TaskNetwork,
  ): List<Method<P>> = listOf(
    Method("take_cover", { _ -> UnderFire.coverLeft() }, decompose = { call, facts ->
      coverMove(actor(call), facts, fallBack = false)
    }),
    Method("dig_in", { _ -> UnderFire.noCover(true) }, decompose = { call, facts ->
      TaskNetwork.sequence(TacticalDomain.DIG_TASK.call(DigIn(actor(call), facts.value(TacticalFacts.DIGS) ?: 0)))
    }),
    Method(
      "hold_open",
      { _ -> Condition.all(UnderFire.noCover(false), Condition.test(TacticalFacts.ENGAGED, "not_engaged") { it }) },
      decompose = holdOpen
    ),
    Method(
      "fall_back",
      { _ -> Condition.all(UnderFire.noCover(false), Condition.test(TacticalFacts.ENGAGED, "engaged") { !it }) },
      decompose = { call, facts -> coverMove(actor(call), facts, fallBack = true) }
    )
  )

  /**
   * Branches for an agent already in a hole: leave it, dig deeper, or hold.
   */
  fun <P : Any> hole(actor: (P) -> AgentId): List<Method<P>> = listOf(
    Method("leave_hole", { _ -> UnderFire.leaveHole() }, decompose = { call, _ ->
      TaskNetwork.sequence(TacticalDomain.LEAVE_HOLE_TASK.call(LeaveHole(actor(call))))
    }),
    Method("dig_deeper", { _ -> UnderFire.digDeeper() }, decompose = { call, facts ->
      TaskNetwork.sequence(TacticalDomain.DIG_TASK.call(DigIn(actor(call), facts.value(TacticalFacts.DIGS)!!)))
    }),
    Method("hold_in_hole", { _ -> UnderFire.holdHole() }, decompose = { call, facts ->
      TaskNetwork.sequence(
        TacticalDomain.HOLD_HOLE_TASK.call(HoldHole(actor(call), facts.value(TacticalFacts.DIGS)!!))
      )
    })
  )

  // Move to cover (or fall back), then run one cover cycle.
  private fun coverMove(actor: AgentId, facts: FactView, fallBack: Boolean): TaskNetwork =
    TaskNetwork.sequence(
      TacticalDomain.COVER_MOVE_TASK.call(
        CoverMove(actor, facts.value(TacticalFacts.FIRE_SECTOR)!!, fallBack, facts.value(ArmourFacts.RELEVANT))
      ),
      TacticalDomain.COVER_CYCLE_TASK.call(
        CoverCycle(actor, facts.value(TacticalFacts.COVER_CYCLES) ?: 0, facts.value(ArmourFacts.RELEVANT))
      )
    )
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskCall
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.Verdict

/** The grenade procedure: throws, its gate and its task. */
object Grenades {

  /**
   * Timeout in ticks given to every throw action.
   */
  const val THROW_TIMEOUT: Long = 40

  /**
   * The throw gate. On the suppression route the throw is allowed even
   * under fire; otherwise armour precedence refuses it, and an allowed
   * under-fire gate comes first. [underFire] is that gate's verdict from
   * the caller. Fact order: no grenade due, suppression route, armour
   * precedence, the under-fire gate. A missing due reading counts as NONE.
   */
  fun throws(facts: FactView, underFire: Verdict): Verdict {
    // A missing due reading is rejected with the same reason as NONE.
    val due = facts.value(GrenadeFacts.DUE) ?: return Verdict.Rejected("no_grenade_due")
    return when {
      due == GrenadeReason.NONE -> Verdict.Rejected("no_grenade_due")
      // Suppression is the reason: the throw is the point even under fire.
      due == GrenadeReason.SUPPRESSION -> Verdict.Allowed
      // The armour precedence - committed, return due, or contact with a
      // target that is not hidden - refuses the throw.
      facts.value(ArmourFacts.COMMITMENT) != null ||
        facts.value(ArmourFacts.RETURN_DUE) == true ||
        (facts.value(ArmourFacts.CONTACT) != null && facts.value(ArmourFacts.HIDDEN) != true) ->
          Verdict.Rejected("armour_motion_first")
      // An undecided under-fire gate leaves the throw undecided rather than allowing or refusing
      // it.
      underFire is Verdict.Unknown -> underFire
      // An allowed under-fire gate wins, so the throw waits.
      underFire == Verdict.Allowed -> Verdict.Rejected("under_fire_first")
      else -> Verdict.Allowed
    }
  }

  /**
   * Release the next grenade. Its payload carries the number of grenades
   * thrown so far as its sequence.
   */
  fun next(actor: AgentId, facts: FactView): TaskCall<GrenadeThrow> =
    THROW.call(GrenadeThrow(actor, facts.value(GrenadeFacts.THROWN) ?: 0))

  /**
   * The task key and the action key share the name "npc.grenade" but are distinct key types.
   */
  private val THROW = TaskKey("npc.grenade", GrenadeThrow::class.java)
  val ACTION = ActionKey("npc.grenade", GrenadeThrow::class.java)

  /**
   * Claims the actor's "motion" resource. With two grenades thrown, the key is "grenade:<actor
   * id>:2".
   */
  fun task(): PrimitiveTask<GrenadeThrow> = PrimitiveTask(THROW) { call ->
    // The key includes the sequence so the reissued throw is a new action.
    PrimitiveSpec(
      identity = "grenade:${call.actor.id}:${call.number}",
      action = ActionSpec(
        key = ACTION,
        parameters = call,
        resources = setOf(ResourceKey(call.actor, "motion")),
        timeoutTicks = THROW_TIMEOUT,
      ),
      contract = TaskContract(),
    )
  }
}

/*
 * Builds the planning method and the primitive task for a bot treating itself. The method hands a
 * SelfTreatment call through TASK, and task() turns that call into an action keyed by ACTION with
 * a timeout.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Method
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict

/**
 * A bot treating its own body. The actor is the party: its own body is its
 * only patient.
 *
 * The method qualifies only while [SelfCareFacts.DUE] is true. The task
 * acquires the actor's motion resource for the duration of the treatment.
 */
object SelfCare {
    /**
     * ACTION and TASK share one id string but are separate keys: plans reference TASK, while the
     * executed action is keyed by ACTION.
     */
    val ACTION = ActionKey("npc.treat_self", SelfTreatment::class.java)
    private val TASK = TaskKey("npc.treat_self", SelfTreatment::class.java)
    /**
     * With no considerations, the score is fixed, and method() returns it whatever the call or
     * facts.
     */
    val PRIORITY = UtilityScore.product(
        base = PRIORITY_BASE,
        considerations = emptyList(),
        reason = "self_treatment",
    )

    /**
     * actor picks the bot out of the caller's parameter; the fact must be exactly true, so false
     * or absent both give "not_due".
     */
    fun <P : Any> method(actor: (P) -> AgentId): Method<P> = Method(
        id = "treat_self",
        eligible = { _: P -> Condition { facts ->
            if (facts.value(SelfCareFacts.DUE) == true) Verdict.Allowed
            else Verdict.Rejected("not_due")
        } },
        score = { _: P, _: FactView -> PRIORITY },
        decompose = { call: P, _: FactView ->
            TaskNetwork.sequence(TASK.call(SelfTreatment(actor(call))))
        },
    )

    /**
     * Identity depends only on the actor id, so two treatments of one bot share an identity.
     */
    fun task(): PrimitiveTask<SelfTreatment> = PrimitiveTask(TASK) { call ->
        PrimitiveSpec(
            identity = "treat_self:${call.actor.id}",
            action = ActionSpec(
                key = ACTION,
                parameters = call,
                resources = setOf(ResourceKey(call.actor, "motion")),
                timeoutTicks = TIMEOUT_TICKS,
            ),
            contract = TaskContract(),
        )
    }

    private const val TIMEOUT_TICKS = 40L
    private const val PRIORITY_BASE = 0.65
}

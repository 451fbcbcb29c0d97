package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.ActionKey
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.PrimitiveSpec
import com.ixrenex.squad.ai.planning.PrimitiveTask
import com.ixrenex.squad.ai.planning.ResourceKey
import com.ixrenex.squad.ai.planning.TaskContract
import com.ixrenex.squad.ai.planning.TaskKey
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.UtilityScore
import com.ixrenex.squad.ai.planning.Verdict
import java.util.UUID

/**
 * Medical first aid: the medic's task and utility. Treatment is an ordinary primitive
 * action that holds the actor's motion resource.
 */
object MedicalCare {
    /** Health fractions: critical wounds are treated regardless of combat,
     *  ordinarily-wounded only out of combat. */
    const val CRITICAL = 0.3f
    const val WOUNDED = 0.7f

    /**
     * Bounds are strict: 0.2 always qualifies, 0.5 only out of combat, 0.7 never.
     */
    fun needs(fraction: Float, fighting: Boolean): Boolean =
        fraction < CRITICAL || (!fighting && fraction < WOUNDED)

    /** The patient to work on: the current one sticks while still treatable and not
     *  taken; otherwise criticals come first, then the lowest fraction, then the nearest. */
    fun pick(current: UUID?, candidates: List<Wounded>, fighting: Boolean, taken: (UUID) -> Boolean): UUID? {
        val treatable = candidates.filter { needs(it.fraction, fighting) && !taken(it.id) }
        // The held patient is kept while still treatable, so ties do not flip the choice between
        // calls.
        current?.let { held -> if (treatable.any { it.id == held }) return held }
        // False sorts before true, so criticals lead: 0.25 at 10 beats 0.5 at 2, which beats 0.5
        // at 5.
        return treatable.minWithOrNull(
            compareBy({ it.fraction >= CRITICAL }, { it.fraction }, { it.distance }),
        )?.id
    }

    val PRIORITY = UtilityScore.product(PRIORITY_BASE, emptyList(), reason = "medical_help")

    val treats: Condition = Condition { facts ->
        if (facts.value(MedicalFacts.PATIENT) != null) Verdict.Allowed else Verdict.Rejected("no_patient")
    }

    fun treat(actor: AgentId, facts: FactView): TaskNetwork {
        // Non-null only when the treats condition allowed this task; otherwise this throws.
        val patient = facts.value(MedicalFacts.PATIENT)!!
        return TaskNetwork.sequence(TREAT.call(Treatment(actor, patient)))
    }

    /**
     * The plan key pairs actor and patient, so a new patient gives a distinct plan.
     */
    fun task(): PrimitiveTask<Treatment> = PrimitiveTask(TREAT) { call ->
        PrimitiveSpec(
            identity = "treat:${call.actor.id}:${call.patient}",
            action = ActionSpec(
                key = ACTION, parameters = call,
                resources = setOf(ResourceKey(call.actor, "motion")),
                timeoutTicks = TIMEOUT_TICKS,
            ),
            contract = TaskContract(),
        )
    }

    val ACTION: ActionKey<Treatment> = ActionKey("npc.treat", Treatment::class.java)
    private val TREAT: TaskKey<Treatment> = TaskKey("npc.treat", Treatment::class.java)

    private const val PRIORITY_BASE = 0.6
    private const val TIMEOUT_TICKS = 1_200L
}

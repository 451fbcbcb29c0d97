@file:JvmName("EngageKt")

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.TaskCall
import com.ixrenex.squad.ai.planning.TaskNetwork
import com.ixrenex.squad.ai.planning.Verdict

/** Gate for forward moves: the task must allow them and the sidearm must not be in use. */
internal fun forward(task: EngageTask, facts: FactView, verdict: () -> Verdict): Verdict =
    when {
        // The task is checked first, so a move it forbids never needs the SIDEARM fact.
        !task.forward -> Verdict.Rejected("no_forward_move")
        facts.value(TacticalFacts.SIDEARM) == null -> Verdict.Unknown(setOf(TacticalFacts.SIDEARM.name))
        // The move's own conditions run only when forward moves are allowed and the sidearm is
        // known to be unused.
        facts.value(TacticalFacts.SIDEARM) == true -> Verdict.Rejected("sidearm")
        else -> verdict()
    }

internal fun all(vararg verdicts: Verdict): Verdict {
    // A rejection outranks unknowns, and the first one's reason is reported; no verdicts at all
    // gives Allowed.
    verdicts.firstOrNull { it is Verdict.Rejected }?.let { return it }
    // The fact names of all unknowns are merged, so every unread fact is reported at once.
    val unknown = verdicts.filterIsInstance<Verdict.Unknown>().flatMapTo(mutableSetOf()) { it.facts }
    return if (unknown.isEmpty()) Verdict.Allowed else Verdict.Unknown(unknown)
}

/**
 * A missing fact yields Unknown naming the key, so absence is never read as false.
 */
internal fun flag(facts: FactView, key: FactKey<Boolean>, reason: String): Verdict = when (val v = facts.value(key)) {
    null -> Verdict.Unknown(setOf(key.name))
    true -> Verdict.Allowed
    false -> Verdict.Rejected(reason)
}

/** The inverse of [flag]: allowed while the fact is false, unknown while it is unread. */
internal fun not(facts: FactView, key: FactKey<Boolean>, reason: String): Verdict = when (val v = facts.value(key)) {
    null -> Verdict.Unknown(setOf(key.name))
    true -> Verdict.Rejected(reason)
    false -> Verdict.Allowed
}

/**
 * A one-step network: the engage task while in contact, otherwise [hold].
 */
fun engageOrHold(
    intent: PositionIntent,
    facts: FactView,
    forward: Boolean,
    hold: TaskCall<*>,
): TaskNetwork = TaskNetwork.sequence(
    if (facts.value(TacticalFacts.IN_CONTACT) == true) {
        TacticalDomain.ENGAGE_TASK.call(EngageTask(intent.actor, forward))
    } else {
        hold
    },
)

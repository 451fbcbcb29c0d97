@file:JvmName("FireSupportKt")

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactKey
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * A missing fact yields Unknown naming the key, so absence is never read as false.
 */
internal fun flag(facts: FactView, key: FactKey<Boolean>, reason: String): Verdict =
    when (facts.value(key)) {
        true -> Verdict.Allowed
        false -> Verdict.Rejected(reason)
        null -> Verdict.Unknown(setOf(key.name))
    }

internal fun flagCondition(key: FactKey<Boolean>, reason: String): Condition =
    Condition.test(key, reason) { it }

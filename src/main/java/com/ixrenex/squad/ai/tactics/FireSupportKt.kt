/*
 * Holds a file-level helper that builds conditions from boolean facts.
 */
@file:JvmName("FireSupportKt")

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactKey
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

/**
 * Passes when the boolean fact is true; self-defence uses it with THREATENED.
 */
internal fun flagCondition(key: FactKey<Boolean>, reason: String): Condition =
    Condition.test(key, reason) { it }

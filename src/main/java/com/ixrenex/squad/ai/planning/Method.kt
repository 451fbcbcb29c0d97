package com.ixrenex.squad.ai.planning

/** One way to decompose a task with parameters `P` into a task network for the current world state. */
data class Method<P : Any>(
    val id: String,
    val eligible: (P) -> Condition = { Condition.ALWAYS },
    val score: (P, FactView) -> UtilityScore = { _, _ -> UtilityScore.NEUTRAL },
    val decompose: (P, FactView) -> TaskNetwork,
    val maintain: (P) -> Condition = { Condition.ALWAYS },
)

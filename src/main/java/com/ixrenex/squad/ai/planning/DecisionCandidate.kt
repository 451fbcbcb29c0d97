/*
 * Pairs a value with an id, an eligibility condition and a fact-based scorer.
 */
package com.ixrenex.squad.ai.planning

data class DecisionCandidate<T : Any>(
    val id: String,
    val value: T,
    val eligibility: Condition,
    val score: (FactView) -> UtilityScore
)

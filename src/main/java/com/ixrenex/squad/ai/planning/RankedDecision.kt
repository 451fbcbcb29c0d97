/*
 * Pairs a value with its identifier and utility score.
 */
package com.ixrenex.squad.ai.planning

data class RankedDecision<T : Any>(val id: String, val value: T, val score: UtilityScore)

/*
 * Pairs a decision id with the verdict it was given.
 */
package com.ixrenex.squad.ai.planning

data class ExcludedDecision(
  val id: String,
  val verdict: Verdict,
)

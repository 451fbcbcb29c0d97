/*
 * Holds the ranked and excluded decisions together with the fact dependencies gathered alongside
 * them.
 */
package com.ixrenex.squad.ai.planning

data class DecisionEvaluation<T : Any>(
  val ranked: List<RankedDecision<T>>,
  val excluded: List<ExcludedDecision>,
  val dependencies: List<FactDependency>,
)

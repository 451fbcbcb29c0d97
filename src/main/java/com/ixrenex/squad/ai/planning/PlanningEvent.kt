/*
 * One planning node's verdict, with an optional method and score.
 */
package com.ixrenex.squad.ai.planning

data class PlanningEvent(val node: String, val method: String?, val verdict: Verdict, val score: UtilityScore? = null)

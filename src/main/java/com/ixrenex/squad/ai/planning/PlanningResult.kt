/*
 * Outcome of advancing a planning session; PlanningAgent maps each case to a status, and Deferred
 * changes nothing.
 */
package com.ixrenex.squad.ai.planning

sealed interface PlanningResult {
    data class Ready(val plan: HtnPlan) : PlanningResult
    data class WaitingForFacts(val facts: Set<String>) : PlanningResult
    data class Failed(val reasons: List<String>, val limitReached: Boolean = false) : PlanningResult
    data object Deferred : PlanningResult
}

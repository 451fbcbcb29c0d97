/*
 * Pairs a planning outcome with the order owner it belongs to.
 */
package com.ixrenex.squad.ai.planning

data class PlanningFeedback(val owner: PlanOwner, val result: PlanningResult)

/*
 * Pairs a condition with the scope string it applies to.
 */
package com.ixrenex.squad.ai.planning

data class PlanGuard(val scope: String, val condition: Condition)

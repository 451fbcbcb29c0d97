/*
 * Bundles a method id with its task network, utility score (neutral by default) and maintain
 * condition (always by default).
 */
package com.ixrenex.squad.ai.planning

data class MethodChoice(
    val id: String,
    val network: TaskNetwork,
    val score: UtilityScore = UtilityScore.NEUTRAL,
    val maintain: Condition = Condition.ALWAYS,
)

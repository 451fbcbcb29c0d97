/*
 * Bundles three conditions, each defaulting to Condition.ALWAYS.
 */
package com.ixrenex.squad.ai.planning

public data class TaskContract (
    val precondition: Condition = Condition.ALWAYS,
    val maintain: Condition = Condition.ALWAYS,
    val completed: Condition = Condition.ALWAYS
)

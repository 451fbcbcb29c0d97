package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

/**
 * One crewman's vehicle-assault instructions for the current cycle.
 */
data class ArmourUnit(
    val actor: AgentId,
    val contact: ArmourContact,
    val step: ArmourStep,
    /** Whether this crewman carries the launcher. */
    val launcher: Boolean,
    val cycle: Int,
)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

/** A team-level airframe bound to its NPC crew; at least one seat must be manned. */
data class Aircraft(val agent: AgentId, val pilot: AgentId?, val gunners: List<AgentId>) {
    /**
     * Requires a TEAM-level agent, NPC-level crew and at least one seat; otherwise it throws
     * IllegalArgumentException.
     */
    init {
        require(
            agent.level == AgentLevel.TEAM &&
                (pilot != null || gunners.isNotEmpty()) &&
                (listOfNotNull(pilot) + gunners).all { it.level == AgentLevel.NPC },
        )
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

/**
 * A TEAM [agent] together with its [members], which must be non-empty and all NPCs.
 */
data class SupportCrew(val agent: AgentId, val members: List<AgentId>) {
    init {
        // A non-TEAM agent, no members, or any non-NPC member throws IllegalArgumentException.
        require(agent.level == AgentLevel.TEAM && members.isNotEmpty() && members.all { it.level == AgentLevel.NPC })
    }
}

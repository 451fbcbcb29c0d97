package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

/**
 * A tank: [agent] is a team-level agent, [driver] an NPC-level agent.
 */
data class Tank(val agent: AgentId, val driver: AgentId) {
    init {
        // This also runs on copy(), so a Tank never holds wrong-level ids.
        require(agent.level == AgentLevel.TEAM && driver.level == AgentLevel.NPC)
    }
}

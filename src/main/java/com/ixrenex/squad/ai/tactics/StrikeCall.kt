/*
 * Records which agent makes a strike call; a non-NPC actor makes construction throw
 * IllegalArgumentException.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

data class StrikeCall(val actor: AgentId) {
    init {
        require(actor.level == AgentLevel.NPC)
    }
}

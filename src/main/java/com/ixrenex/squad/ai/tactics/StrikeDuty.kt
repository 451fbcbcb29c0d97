package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

/**
 * What one NPC should strike at. [target] is the strike point and [source] names where it came
 * from; either may be null.
 */
data class StrikeDuty(
    val actor: AgentId,
    val target: StrikePoint?,
    val source: StrikeSource?,
) {
    init {
        // Only an NPC-level actor may hold a strike duty; any other level throws
        // IllegalArgumentException.
        require(actor.level == AgentLevel.NPC)
    }
}

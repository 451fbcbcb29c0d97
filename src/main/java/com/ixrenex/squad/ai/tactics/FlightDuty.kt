package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import java.util.UUID

/**
 * One flight's instruction: its [mode] and an optional [target].
 * The actor must be an NPC.
 */
data class FlightDuty(
    val actor: AgentId,
    val mode: FlightMode,
    val target: UUID? = null,
) {
    init {
        // Any actor whose level is not NPC makes construction throw IllegalArgumentException.
        require(actor.level == AgentLevel.NPC)
    }
}

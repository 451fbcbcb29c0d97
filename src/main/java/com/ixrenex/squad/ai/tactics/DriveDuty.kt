package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import java.util.UUID

/**
 * A duty for an NPC driver: the drive `mode`, and the ids of those it escorts.
 */
data class DriveDuty(
    val actor: AgentId,
    val mode: DriveMode,
    val escorted: List<UUID> = emptyList(),
) {
    /**
     * Throws IllegalArgumentException for a non-NPC actor. An empty escorted list means no one is
     * escorted.
     */
    init {
        require(actor.level == AgentLevel.NPC)
    }
}

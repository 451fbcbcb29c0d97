package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel

/**
 * A crewman's duty: what to do, and optionally at what target and where. Only NPC agents take one.
 */
data class CrewDuty(
    val actor: AgentId,
    val work: CrewWork,
    val target: FireTarget? = null,
    val to: Point3? = null,
) {
    /**
     * Construction throws IllegalArgumentException unless the actor is at NPC level, so a duty
     * never holds a non-NPC actor.
     */
    init {
        require(actor.level == AgentLevel.NPC)
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import java.util.UUID

/**
 * Only agent and members are required; role defaults to ALL, the rest to empty.
 */
data class TeamMission(
    val agent: AgentId,
    val members: List<PositionIntent>,
    /** Role of the squad within the team. */
    val role: TeamRole = TeamRole.ALL,
    val covering: Set<java.util.UUID> = emptySet(),
    /** Post of each member, by id. */
    val posts: Map<java.util.UUID, Point3> = emptyMap(),
)

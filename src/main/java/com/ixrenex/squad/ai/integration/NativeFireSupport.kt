package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.SupportCrew
import com.ixrenex.squad.entity.NpcEntity
import java.util.UUID

/** The crew's id is derived from its sorted member ids, so the same men always give the same id. */
internal fun crewUnit(men: List<NpcEntity>, squad: UUID?, tube: UUID?): CrewUnit {
    // Sorting makes the key order-free: members [b, a] and [a, b] both give "a,b" and so one
    // name-based UUID.
    val key = men.map { it.uuid.toString() }.sorted().joinToString(",")
    val crew = SupportCrew(AgentId(AgentLevel.TEAM, UUID.nameUUIDFromBytes("crew:$key".toByteArray())), men.map { AgentId(AgentLevel.NPC, it.uuid) })
    return CrewUnit(crew, squad, tube)
}

/*
 * Orders agent ids by how many of their team members have the SNIPER role, fewest first; members
 * with no role do not count, and getValue throws for an agent missing from teams.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.npc.NpcClass
import java.util.UUID

private class SniperCountOrder(
    private val teams: Map<AgentId, Iterable<UUID>>,
    private val roles: Map<UUID, NpcClass>,
) : Comparator<AgentId> {
    override fun compare(a: AgentId, b: AgentId): Int = compareValues(
        teams.getValue(a).count { roles[it] == NpcClass.SNIPER },
        teams.getValue(b).count { roles[it] == NpcClass.SNIPER },
    )
}

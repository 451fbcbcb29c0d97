/*
 * Breaks ties left by a previous comparator by the number of team members in manoeuvre roles, most
 * first, since b's count is compared before a's. Example: a team with 3 such members sorts ahead
 * of a team with 1. getValue throws for an agent missing from teams.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.npc.NpcClass
import java.util.UUID

private class ThenByManoeuvreCount(
    private val previous: Comparator<AgentId>,
    private val teams: Map<AgentId, Iterable<UUID>>,
    private val roles: Map<UUID, NpcClass>,
) : Comparator<AgentId> {
    override fun compare(a: AgentId, b: AgentId): Int {
        val result = previous.compare(a, b)
        return if (result != 0) {
            result
        } else {
            compareValues(
                teams.getValue(b).count { roles[it] in NativeTactics.MANOEUVRE_ROLES },
                teams.getValue(a).count { roles[it] in NativeTactics.MANOEUVRE_ROLES },
            )
        }
    }
}

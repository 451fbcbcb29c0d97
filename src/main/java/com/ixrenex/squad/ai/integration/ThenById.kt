/*
 * Breaks ties left by a previous agent comparator by comparing the string form of the agent ids.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId

private class ThenById(
    private val previous: Comparator<AgentId>,
) : Comparator<AgentId> {
    override fun compare(a: AgentId, b: AgentId): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.id.toString(), b.id.toString())
    }
}

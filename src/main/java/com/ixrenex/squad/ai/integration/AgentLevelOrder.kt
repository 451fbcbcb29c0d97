/*
 * Orders planning agents ascending by the ordinal of their agent's level.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.PlanningAgent

private class AgentLevelOrder : Comparator<PlanningAgent> {
    override fun compare(a: PlanningAgent, b: PlanningAgent): Int =
        compareValues(a.agent.level.ordinal, b.agent.level.ordinal)
}

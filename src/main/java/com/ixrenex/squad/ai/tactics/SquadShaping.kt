package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId

/**
 * Inputs to SquadStrategy.shape; by default there is no turn, no rally point, no retreat and no
 * manoeuvre agent.
 */
data class SquadShaping(val turn: BoundTurn? = null, val rally: Point3? = null, val retreating: Boolean = false, val manoeuvre: AgentId? = null)

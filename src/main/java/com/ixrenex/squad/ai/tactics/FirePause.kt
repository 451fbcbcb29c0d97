/*
 * Pairs an agent with an integer leg, compared by value as a data class.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

data class FirePause(val actor: AgentId, val leg: Int)

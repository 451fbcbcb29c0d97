/*
 * Pairs an agent id with an Int named number.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

data class DigIn(val actor: AgentId, val number: Int)

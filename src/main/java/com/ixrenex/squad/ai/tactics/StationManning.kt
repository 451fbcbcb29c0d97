/*
 * Links a team's agent identifier to one station plan.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

data class StationManning(val team: AgentId, val plan: StationPlan)

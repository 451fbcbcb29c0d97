/*
 * Bundles one agent's team missions with its support crews, aircraft and tanks, which default to
 * empty lists.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId

data class SquadMission(val agent: AgentId, val teams: List<TeamMission>, val support: List<SupportCrew> = emptyList(), val air: List<Aircraft> = emptyList(), val tanks: List<Tank> = emptyList())

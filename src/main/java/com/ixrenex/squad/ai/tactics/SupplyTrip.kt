package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId

/** The committed supply trip: who goes, and to which stockpile. */
data class SupplyTrip(val actor: AgentId, val supply: Point3)

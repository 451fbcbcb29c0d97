package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.SupportCrew
import java.util.UUID

/** One mortar crew of a level: its planning crew, the squad it belongs to and the tube it works, each if any. */
data class CrewUnit(val crew: SupportCrew, val squad: UUID?, val tube: UUID?)

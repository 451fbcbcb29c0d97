package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** Squads fighting in an escorted group. */
data class EscortedSquads(val squads: List<UUID>)

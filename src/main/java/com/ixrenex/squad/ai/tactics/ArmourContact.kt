package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** An armour contact: its stable id and resolved threat sector. */
data class ArmourContact(
    val id: UUID,
    val sector: FireSector,
)

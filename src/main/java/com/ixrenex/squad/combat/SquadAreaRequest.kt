package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.SquadFaction
import java.util.UUID
import net.minecraft.world.phys.Vec3

/**
 * A squad's authoritative footprint request.
 */
data class SquadAreaRequest(
    val squad: UUID,
    val faction: SquadFaction,
    val point: Vec3,
    val radius: Double,
    val nudge: Boolean = false,
)

package com.ixrenex.squad.combat

import net.minecraft.world.phys.Vec3

/** A [SquadAreaRequest] resolved to a world position. */
data class SquadArea(
    val request: SquadAreaRequest,
    val center: Vec3,
)

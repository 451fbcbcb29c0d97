package com.ixrenex.squad.squad

import net.minecraft.core.BlockPos
import java.util.UUID

/** The attack a squad suspends for a resupply detour, restored once the detour ends. */
data class ResupplyAttack(val objective: BlockPos?, val focus: UUID?)

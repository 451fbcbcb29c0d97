package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.GrenadeReason
import com.ixrenex.squad.domain.port.GrenadeKind
import net.minecraft.world.phys.Vec3

/**
 * Where, and with which kind, to throw.
 *
 * @property tick When it was planned.
 */
internal class Aim(val point: Vec3, val kind: GrenadeKind, val velocity: Vec3, val reason: GrenadeReason, val tick: Long)

/*
 * Holds a sighted enemy. firstSeenAt defaults to seenAt, and eye defaults to 1.5 blocks above
 * position, the same eye height TacticalAim uses.
 */
package com.ixrenex.squad.combat.tactics

import java.util.UUID
import net.minecraft.world.phys.Vec3

data class TacticalContact(
    val id: UUID,
    val position: Vec3,
    val seenAt: Long,
    val velocity: Vec3 = Vec3.ZERO,
    val armoured: Boolean = false,
    val priority: Double = 1.0,
    val airborne: Boolean = false,
    val firstSeenAt: Long = seenAt,
    val seenBy: Set<UUID> = emptySet(),
    val eye: Vec3 = position.add(0.0, 1.5, 0.0),
)

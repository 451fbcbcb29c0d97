/*
 * Throws a hand grenade at a point no more than 24 blocks away on the ground plane. The thrower
 * turns to the point, then the grenade port makes the throw, given the target's velocity and a
 * landing tolerance of 2.5 blocks.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/** An NPC throwing a hand grenade at a point, within arm's reach. */
object GrenadeThrower {
    /** Farthest horizontal throw. */
    private const val MAX_RANGE = 24.0

    /** How near the point a throw must come down to count. */
    private const val NEAR_TARGET = 2.5

    /** Throws a grenade of [kind] at [point]; false when it is out of reach or no throw gets through. */
    fun throwAt(thrower: NpcEntity, level: ServerLevel, point: Vec3, kind: GrenadeKind, targetVelocity: Vec3): Boolean {
        // When the point is out of reach, the thrower does not even turn.
        if (!inRange(thrower.position(), point)) return false
        thrower.lookControl.setLookAt(point.x, point.y, point.z)
        // The port's answer is returned as it is, which is false when no throw gets through.
        return Ports.grenades.throwAt(thrower, level, point, targetVelocity, kind, NEAR_TARGET)
    }

    /**
     * Height is ignored, so a point 24 blocks out and 10 blocks up is still in range.
     */
    fun inRange(from: Vec3, aim: Vec3): Boolean = aim.subtract(from).horizontalDistanceSqr() <= MAX_RANGE * MAX_RANGE
}

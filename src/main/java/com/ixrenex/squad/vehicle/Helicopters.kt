/*
 * Answers helicopter questions for the squad logic. Type, turret and operational state come from
 * the vehicle port, while grounding and liquid use the entity itself and the block below it.
 * canFly combines these into one test for a live, working craft that is out of liquid.
 */
package com.ixrenex.squad.vehicle

import com.ixrenex.squad.domain.port.Ports
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

/** What the squads need to know about the weapons mod's helicopters. */
object Helicopters {
    fun isHelicopter(e: Entity): Boolean = Ports.vehicles.isHelicopter(e)

    /** On the ground, or resting on a solid block just below. */
    fun isGrounded(level: ServerLevel, heli: Entity): Boolean =
        heli.onGround() || level.getBlockState(heli.blockPosition().below()).isSolid

    /** A turret makes the airframe a gunship; without one it is a transport. */
    fun hasTurret(heli: Entity): Boolean = Ports.vehicles.hasTurret(heli)

    /** A working helicopter out of the water. */
    fun canFly(heli: Entity): Boolean =
        isHelicopter(heli) && heli.isAlive && Ports.vehicles.isOperational(heli) && !heli.isInLiquid
}

/*
 * Reports a point as unsafe while any living timed grenade in the level lies within the grenade
 * port's blast radius of it, measured in three dimensions.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.GrenadeRegistry
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/** Live timed grenades: a point is threatened while one lies within blast radius of it. */
object GrenadeHazard {
    fun threatens(level: ServerLevel, point: Vec3): Boolean {
        val radius = Ports.grenades.blastRadius
        return GrenadeRegistry.all(level).any { it.isAlive && it.position().distanceToSqr(point) <= radius * radius }
    }
}

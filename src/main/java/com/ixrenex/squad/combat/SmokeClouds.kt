/*
 * Answers whether any released smoke cloud on a server level lies across a line of sight, by
 * testing each cloud's remembered release point against the segment. The release point is fixed
 * the first time screens finds the cloud out. leave or clearAll must drop that point, or a cloud
 * UUID keeps its old centre.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.SmokeCloudRegistry
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Smoke clouds as a screen for sight: each cloud screens a sphere around the point where its smoke
 * came out, which is kept while the canister lives, since it may still roll afterwards.
 */
object SmokeClouds {
    /** Radius of the screen around a cloud. */
    private const val RADIUS = 4.0

    /**
     * Release point per cloud UUID. screens fills it on first sight, and leave and clearAll empty
     * it.
     */
    private val outAt = HashMap<UUID, Vec3>()

    /** Whether a cloud that is out in [level] lies across the segment [from]→[to]. */
    fun screens(level: Level, from: Vec3, to: Vec3): Boolean {
        // Client levels never screen anything.
        val server = level as? ServerLevel ?: return false
        for (cloud in SmokeCloudRegistry.all(server)) {
            if (!Ports.grenades.smokeIsOut(cloud)) continue
            // The first sighting pins the centre, so later calls ignore where the canister has
            // rolled since.
            val centre = outAt.getOrPut(cloud.uuid) { cloud.position() }
            // Squared distances are compared, so no root is taken: a radius of 4 is tested as 16.
            if (segmentDistanceSqr(from, to, centre) <= RADIUS * RADIUS) return true
        }
        return false
    }

    /** Forgets the cloud once its entity leaves the level. */
    fun leave(entity: Entity, level: Level) {
        outAt.remove(entity.uuid)
    }

    fun clearAll() {
        outAt.clear()
    }

    private fun segmentDistanceSqr(from: Vec3, to: Vec3, point: Vec3): Double {
        val line = to.subtract(from)
        val length = line.lengthSqr()
        // t is the point's projection onto the segment, clamped to its ends. A zero-length segment
        // uses from itself. Example: from (0,0,0), to (10,0,0) and point (5,3,0) give t 0.5 and a
        // squared distance of 9.
        val t = if (length < 1e-9) 0.0 else (point.subtract(from).dot(line) / length).coerceIn(0.0, 1.0)
        return from.add(line.scale(t)).distanceToSqr(point)
    }
}

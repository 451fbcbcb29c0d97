/*
 * Searches rings of 8, 16 and 24 blocks around a front, 12 places on each, for standing ground at
 * least 3 blocks above the front, and returns the highest place found. Places in unloaded chunks,
 * places with no standable ground and places within 6 blocks of any refused rise are skipped. It
 * returns null when no place qualifies.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.util.Terrain
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

/** High ground near a fighting front, for the men who fight from height. */
object FrontHeights {
    /** Rings searched around the front. */
    private val RINGS = listOf(8.0, 16.0, 24.0)
    /**
     * With 12 places, neighbouring places are 30 degrees apart.
     */
    private const val PLACES = 12

    /** A rise must stand at least this much above the front. */
    private const val MIN_RISE = 3.0

    /** A refused rise rules out ground this near it. */
    private const val REFUSED_RADIUS = 6.0

    /** The highest standing ground around [front] that rises above it, away from the [refused] rises. */
    fun rise(level: ServerLevel, front: Vec3, refused: List<Vec3>): Vec3? {
        var best: Vec3? = null
        for (radius in RINGS) {
            for (i in 0 until PLACES) {
                val angle = 2.0 * Math.PI * i / PLACES
                val x = front.x + cos(angle) * radius
                val z = front.z + sin(angle) * radius
                val pos = net.minecraft.core.BlockPos.containing(x, front.y, z)
                if (!level.hasChunkAt(pos)) continue
                // Takes the column top while ignoring leaves, so tree canopy is not taken as
                // ground.
                val top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.x, pos.z)
                val feet = Terrain.standableOrNull(level, x, top.toDouble(), z, 2) ?: continue
                if (feet.y < front.y + MIN_RISE) continue
                if (refused.any { it.distanceToSqr(feet) <= REFUSED_RADIUS * REFUSED_RADIUS }) continue
                // Only a strictly higher place replaces the best, so ties keep the first one
                // found, inner rings first.
                if (best == null || feet.y > best.y) best = feet
            }
        }
        return best
    }
}

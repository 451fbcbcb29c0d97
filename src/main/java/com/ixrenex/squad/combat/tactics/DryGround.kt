/*
 * Finds a dry, standable position near a point. near first tries the point's own column, then
 * rings of growing radius, and returns the footing in the first productive ring that lies
 * horizontally closest to side. footing walks up or down to the boundary between passable and
 * solid cells and falls back to the heightmap. surface rejects fluid and leaf floors and needs two
 * clear cells above the feet. Probes in unloaded chunks are skipped.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.util.Terrain
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.util.Mth
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object DryGround {

    const val REACH = 32
    private const val SCAN = 32

    /**
     * The point comes back unchanged if its chunk is unloaded or no footing turns up within REACH;
     * a direct hit keeps its x and z and takes only the found y.
     */
    fun near(level: ServerLevel, point: Vec3, side: Vec3): Vec3 {
        if (!loaded(level, point)) return point
        footing(level, point)?.let { return Vec3(point.x, it.y, point.z) }
        for (radius in 2..REACH step 2) {
            // About π·radius samples spaces them roughly 2 blocks apart on the circle, with at
            // least 8: radius 2 gives 8, radius 32 gives 100.
            val samples = max(8, (Math.PI * radius).toInt())
            val positions = (0 until samples).mapNotNull { index ->
                val angle = 2.0 * Math.PI * index / samples
                val probe = Vec3(
                    point.x + cos(angle) * radius,
                    point.y,
                    point.z + sin(angle) * radius,
                )
                if (loaded(level, probe)) footing(level, probe) else null
            }
            // Each candidate is compared at its own y, so only horizontal distance to side counts;
            // the first ring with any hit wins, even over a closer spot on a later ring.
            positions.minByOrNull { it.distanceToSqr(side.x, it.y, side.z) }?.let { return it }
        }
        return point
    }

    /**
     * An open start cell descends until the cell below is solid; a solid one climbs until the cell
     * above is open; after SCAN steps the heightmap decides.
     */
    private fun footing(level: ServerLevel, point: Vec3): Vec3? {
        var cell = BlockPos.containing(point)
        var open = passable(level, cell)
        repeat(SCAN) {
            if (open) {
                val below = cell.below()
                if (!passable(level, below)) return surface(level, below)
                cell = below
            } else {
                val above = cell.above()
                if (passable(level, above)) return surface(level, cell)
                cell = above
            }
        }
        // The heightmap height minus one is the topmost blocking non-leaf block, used as the
        // floor.
        val top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cell.x, cell.z) - 1
        return surface(level, BlockPos(cell.x, top, cell.z))
    }

    private fun passable(level: ServerLevel, cell: BlockPos): Boolean {
        val state = level.getBlockState(cell)
        // Fluid is never passable, while leaves count as passable so scans pass through tree
        // canopies.
        return state.fluidState.isEmpty && (
            state.getCollisionShape(level, cell).isEmpty || state.`is`(BlockTags.LEAVES)
        )
    }

    private fun surface(level: ServerLevel, floor: BlockPos): Vec3? {
        val state = level.getBlockState(floor)
        if (!state.fluidState.isEmpty || state.`is`(BlockTags.LEAVES)) return null
        // The predicate requires the cell at the ceiling of the feet height, and the cell above
        // it, to have empty collision shapes.
        return Terrain.feetAt(level, Vec3.atCenterOf(floor), 0) { feet ->
            val cell = BlockPos.containing(feet.x, Mth.ceil(feet.y).toDouble(), feet.z)
            (0..1).all { rise ->
                val body = cell.above(rise)
                level.getBlockState(body).getCollisionShape(level, body).isEmpty
            }
        }
    }

    private fun loaded(level: ServerLevel, point: Vec3): Boolean {
        val cell = BlockPos.containing(point)
        // Shifting by 4 turns block coordinates into chunk coordinates; x = -1 maps to chunk -1.
        return level.chunkSource.hasChunk(cell.x shr 4, cell.z shr 4)
    }
}

/*
 * Finds the height at which a body's feet rest in a column of blocks, counting part blocks such as
 * slabs. Both searches step through cells and ask standingIn, which reads the collision shapes of
 * the cell, the block beneath it and the cells at head height. feetAt searches outward from a
 * point in both directions and applies the caller's test. standableOrNull searches downward only.
 */
package com.ixrenex.squad.util

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

/** Standing ground: where feet rest in a column of blocks, slabs and other part blocks included. */
object Terrain {
    /**
     * The feet in the column of [point] nearest its height, searched [search] blocks up and down,
     * for which [fits] holds.
     */
    fun feetAt(level: Level, point: Vec3, search: Int = 4, fits: (Vec3) -> Boolean = { true }): Vec3? {
        val base = BlockPos.containing(point)
        for (distance in 0..search) {
            // Offsets are tried in the order 0, +1, -1, +2, -2 and so on, so at equal distance the
            // cell above is preferred to the cell below.
            for (dy in if (distance == 0) intArrayOf(0) else intArrayOf(distance, -distance)) {
                val feet = standingIn(level, base.above(dy)) ?: continue
                val at = Vec3(point.x, feet, point.z)
                if (fits(at)) return at
            }
        }
        return null
    }

    /** The first feet at or below ([x], [y], [z]) within [depth] blocks down. */
    fun standableOrNull(level: Level, x: Double, y: Double, z: Double, depth: Int = 4): Vec3? {
        val top = BlockPos.containing(x, y, z)
        for (dy in 0..depth) {
            val feet = standingIn(level, top.below(dy)) ?: continue
            return Vec3(x, feet, z)
        }
        return null
    }

    /**
     * The height of feet standing in [cell]: on a part block filling its lower part, or on the
     * block below; null when there is nothing to stand on or no room for a body.
     */
    private fun standingIn(level: Level, cell: BlockPos): Double? {
        val own = level.getBlockState(cell).getCollisionShape(level, cell)
        val feet = when {
            own.isEmpty -> {
                val below = cell.below()
                val floor = level.getBlockState(below).getCollisionShape(level, below)
                // The block below must reach its full top, so an empty cell over a bottom slab
                // gives null; the slab's own cell gives the feet height instead.
                if (floor.isEmpty || floor.max(Direction.Axis.Y) < 1.0) return null
                cell.y.toDouble()
            }
            // A part block gives feet at the top of its shape: a bottom slab at y 64 gives 64.5. A
            // full-height block gives null, because no one stands inside it.
            own.max(Direction.Axis.Y) < 1.0 -> cell.y + own.max(Direction.Axis.Y)
            else -> return null
        }
        // Room for a body: the cells the head takes must be free.
        val head = BlockPos.containing(cell.x + 0.5, feet + 1.0, cell.z + 0.5)
        if (!level.getBlockState(head).getCollisionShape(level, head).isEmpty) return null
        // Raised feet also need the next cell up to be free. Feet at 64.5 put the head point at
        // 65.5, in cell 65, and cell 66 is checked as well.
        if (feet > cell.y && !level.getBlockState(head.above()).getCollisionShape(level, head.above()).isEmpty) return null
        return feet
    }
}

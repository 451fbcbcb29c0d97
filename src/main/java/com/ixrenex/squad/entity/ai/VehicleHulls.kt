/*
 * Snapshots the bounding boxes of vehicles within the walker's follow range, so path nodes can
 * test cells against them. blocks sees only what the last refresh took until clear empties it, and
 * the boxes do not follow vehicles that move afterwards.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.domain.port.Ports
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.AABB

/**
 * The hulls of the vehicles around a walker, taken when a path search starts, so the search
 * treats the cells they fill as solid. The walker's own vehicle is left out.
 */
class VehicleHulls {
    private var hulls: List<AABB> = emptyList()

    fun refresh(mob: Mob) {
        val area = mob.boundingBox.inflate(mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE))
        hulls = Ports.vehicles.within(mob.level(), area).filter { it !== mob.vehicle }.map { it.boundingBox }
    }

    fun clear() {
        hulls = emptyList()
    }

    /** Whether a hull fills part of the cell at ([x], [y], [z]). */
    fun blocks(x: Int, y: Int, z: Int): Boolean =
        hulls.any { it.intersects(x.toDouble(), y.toDouble(), z.toDouble(), x + 1.0, y + 1.0, z + 1.0) }
}

/*
 * Two ways to move an NPC to a block cell's bottom centre at speed 1.0.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

internal fun NpcEntity.walkTo(cell: BlockPos) {
    val vec = Vec3.atBottomCenterOf(cell)
    navigation.moveTo(vec.x, vec.y, vec.z, 1.0)
}

/**
 * Steers straight at the cell without building a path.
 */
internal fun NpcEntity.stepOnto(cell: BlockPos) {
    val vec = Vec3.atBottomCenterOf(cell)
    moveControl.setWantedPosition(vec.x, vec.y, vec.z, 1.0)
}

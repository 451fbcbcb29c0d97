package com.ixrenex.squad.combat.tactics

import net.minecraft.core.BlockPos
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/** A navigation that plans paths to standing positions. */
interface PositionPaths {
    /** Whether a path can be planned now. */
    val canPlan: Boolean

    /** A path to the nearest of [targets]; with [partial], one that only gets closer is kept too. */
    fun createPositionPath(targets: Set<BlockPos>, partial: Boolean = false): Path?

    companion object {
        /** The node a path to a standing [point] ends on. */
        fun walkingNode(point: Vec3): BlockPos = BlockPos.containing(point.x, point.y + 0.01, point.z)
    }
}

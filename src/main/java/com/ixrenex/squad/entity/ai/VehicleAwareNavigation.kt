/*
 * Gives NPCs ground navigation that remembers where they got stuck. doStuckDetection records the
 * failed step in failedSteps. The node evaluator built in createPathFinder asks failedSteps, with
 * the current game time, whether each step may be used, so later searches route around it.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.combat.tactics.PositionPaths
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation
import net.minecraft.world.level.Level
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.level.pathfinder.PathFinder
import net.minecraft.world.phys.Vec3

/**
 * The NPC's ground navigation: paths come from a [VehicleAwareNodeEvaluator], and a step the NPC
 * got stuck on is left out of the paths planned for a while after.
 */
class VehicleAwareNavigation(mob: Mob, level: Level) : GroundPathNavigation(mob, level), PositionPaths {
    private val failedSteps = FailedWalkingSteps()

    override fun createPathFinder(maxVisitedNodes: Int): PathFinder {
        // The lambda reads failedSteps and level when the search runs, so steps rejected after the
        // finder was built still count.
        nodeEvaluator = VehicleAwareNodeEvaluator({ from, to -> failedSteps.permits(from, to, level.gameTime) })
        nodeEvaluator.setCanPassDoors(true)
        return PathFinder(nodeEvaluator, maxVisitedNodes)
    }

    /** A path is planned only from firm footing: on the ground, in water or on a ladder, not mid-jump. */
    override val canPlan: Boolean
        get() = mob.onGround() || mob.isInWater || mob.onClimbable()

    override fun createPositionPath(targets: Set<BlockPos>, partial: Boolean): Path? =
        createPath(targets, 0)?.takeIf { partial || it.canReach() }

    /** A path given up as stuck marks the step it was on as failed. */
    override fun doStuckDetection(positionVec3: Vec3) {
        // The next node index is taken before the base check, because a stuck verdict clears path.
        // A null path with an index above 0 marks the step from node index-1 to node index.
        val walking = path?.takeUnless { it.isDone } ?: return super.doStuckDetection(positionVec3)
        val index = walking.nextNodeIndex
        super.doStuckDetection(positionVec3)
        if (path == null && index > 0) {
            failedSteps.reject(walking.getNode(index - 1).asBlockPos(), walking.getNode(index).asBlockPos(), level.gameTime)
        }
    }
}

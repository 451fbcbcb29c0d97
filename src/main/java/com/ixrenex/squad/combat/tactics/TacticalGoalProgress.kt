package com.ixrenex.squad.combat.tactics

import net.minecraft.world.phys.Vec3

/** Whether a member has made the progress his task is for. */
object TacticalGoalProgress {
    /** How near the anchor a running job must come. */
    private const val GOAL_RADIUS = 4.0

    /** A running job has reached its goal near the anchor; other jobs hold where their post is. */
    fun reached(task: TacticalTask, position: Vec3): Boolean =
        task.job !in TacticalJob.RUNNING || position.distanceTo(task.anchor) <= GOAL_RADIUS
}

package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.FiringPostArrival
import net.minecraft.world.phys.Vec3

object TacticalEvidence {
    /**
     * A missing fire point or task focus counts as covering; otherwise the fire point must lie
     * within 18 blocks of the focus.
     */
    fun covers(member: TacticalMember, task: TacticalTask?) =
        member.canFire && (
            member.firingAt == null || task?.focus == null ||
                member.firingAt.distanceTo(task.focus!!) <= 18.0
            )

    fun firesCover(member: TacticalMember, task: TacticalTask?) =
        member.recentFire && covers(member, task) && (
            member.recentFireAt == null || task?.focus == null ||
                member.recentFireAt.distanceTo(task.focus!!) <= 18.0
            )

    /**
     * With no task position, a member is never settled. A member still deploying to the front is
     * also not settled. Firing jobs use FiringPostArrival, and other jobs need to be within 2.5
     * blocks. Every job outside FIRE_SUPPORT must also meet its goal progress.
     */
    fun settled(member: TacticalMember, task: TacticalTask?): Boolean {
        val destination = task?.position ?: return false
        return !task.deployingFront(member.position) && (if (task.job in TacticalJob.FIRING_POSITIONS) {
            FiringPostArrival.reached(member.position, destination)
        } else {
            member.position.distanceTo(destination) <= 2.5
        }) && (task.job in TacticalJob.FIRE_SUPPORT || TacticalGoalProgress.reached(task, member.position))
    }
}

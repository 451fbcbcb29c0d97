package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.CombatPosition
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Walks the NPC forward from its post towards a point nearer the target. Done once the goal is
 * reached, out of bounds, or no longer closer to the target.
 *
 * One advance per post: once it is over, the state is marked and it is not tried again.
 */
internal class AdvanceFromPost(npc: NpcEntity, state: EngageState, sidearm: Boolean) :
    EngageAction(npc, state, sidearm) {

    override fun step(target: LivingEntity) {
        if (!advance(target)) {
            // Only undo a move this action started; if no goal was ever walked to, the hold and
            // timer are left as they were.
            if (advancing) {
                npc.navigation.stop()
                state.hold(npc.position())
                state.nextCheck = clock + 60
            }
            // Set on every way out, including no point or no standable ground, so this post never
            // retries.
            state.advanceDone = true
            done("advance_over")
        }
    }

    /**
     * @return true while the NPC should still be moving towards the next point.
     */
    private fun advance(target: LivingEntity): Boolean {
        // Worked out once and kept in state, so later ticks check the same point instead of one
        // derived from the NPC's new position.
        val goal = state.advanceGoal ?: run {
            val point = CombatPosition.advancePoint(
                npc.npcClass,
                state.origin ?: npc.position(),
                target.position(),
            ) ?: return false
            val level = npc.level() as? ServerLevel ?: return false
            // Probe the ground at the point, so the goal is somewhere the body can stand.
            Terrain.standableOrNull(
                level,
                point.x,
                npc.y + GROUND_PROBE_RISE,
                point.z,
                GROUND_PROBE_DEPTH,
            ) ?: return false
        }

        if (!state.bounds().permits(goal)) {
            return false
        }
        if (FiringPostArrival.reached(npc.position(), goal)) {
            return false
        }
        if (npc.navigation.isDone &&
            CombatGeometry.flat(npc.position(), goal) <= SETTLE_DISTANCE
        ) {
            // It walked in and stopped close enough: it holds from here on.
            return false
        }
        // Never move further from the target than the NPC already stands.
        if (goal.distanceToSqr(target.position()) >= npc.distanceToSqr(target)) {
            return false
        }

        state.advanceGoal = goal
        state.hold(goal)
        state.nextCheck = clock + 60
        advancing = true
        // advancing is already true here, so a false result from navigate makes step stop
        // navigation and hold where the NPC stands.
        return state.navigator.navigate(npc, target, goal)
    }

    private var advancing = false

    private companion object {
        /** Once navigation has stopped within this flat distance of the goal, the move is over. */
        const val SETTLE_DISTANCE = 2.5

        /** Height above the NPC from which the goal column is probed. */
        const val GROUND_PROBE_RISE = 4.0

        const val GROUND_PROBE_DEPTH = 12
    }
}

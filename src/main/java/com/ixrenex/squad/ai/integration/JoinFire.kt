package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * Walks one slot leg toward a firing position beside the target.
 *
 * The action ends once the leg has been walked, or immediately when no leg can be
 * started, in which case further slot legs are rested for a while.
 */
internal class JoinFire(npc: NpcEntity, state: EngageState, sidearm: Boolean) : EngageAction(npc, state, sidearm) {
    private var walking = false

    override fun step(target: LivingEntity) {
        state.stopUnsafePath(target)
        if (!npc.navigation.isDone) return
        // The path is idle again after a leg was started, so that leg has been walked.
        if (walking) {
            done("leg_over")
            return
        }
        state.letGo()
        walking = true
        val leg = CombatGeometry.slotStep(npc, target)
        // A navigation that reports success but is already done counts as not started.
        val started = leg != null &&
            state.navigator.navigate(npc, target, leg) &&
            !npc.navigation.isDone
        if (!started) {
            // Slot legs rest for 100 ticks after a failed start.
            state.slotLegRestUntil = clock + 100
            done("no_leg")
        }
    }
}

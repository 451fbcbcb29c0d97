package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.util.DefaultRandomPos

/**
 * Back off to a step away from the target.
 * The retreat is a real bounded path; we wait until it ends or its repath window
 * lapses, then the action is done.
 */
internal class KeepAway(npc: NpcEntity, state: EngageState, sidearm: Boolean) : EngageAction(npc, state, sidearm) {
    private var steppedAt: Int? = null

    override fun step(target: LivingEntity) {
        state.letGo()
        val since = steppedAt
        if (since != null) {
            // Ends on whichever comes first: the path finishes, or 30 ticks pass since the step
            // began.
            if (npc.navigation.isDone || clock - since >= REPATH_TICKS) done("stepped_back")
            return
        }
        // Only one retreat is attempted per action, because later ticks just wait on this
        // timestamp.
        steppedAt = clock
        // Searches up to 16 blocks horizontally and 7 vertically, away from the target's current
        // position.
        val away = DefaultRandomPos.getPosAway(
            npc as PathfinderMob, FALL_BACK_STEP, FALL_BACK_VERTICAL, target.position(),
        )
        // Only a step that actually ends farther from the target counts as backing off.
        if (away != null) {
            val distanceFromTarget = CombatGeometry.flat(away, target.position())
            val nowFromTarget = CombatGeometry.flat(npc.position(), target.position())
            // Strictly greater, so a spot at equal flat distance is not a retreat.
            val backingOff = distanceFromTarget > nowFromTarget
            if (backingOff && npc.navigation.moveTo(away.x, away.y, away.z, FALL_BACK_SPEED)) return
        }
        // No step back exists: hold position instead of walking anywhere else.
        npc.navigation.stop()
        done("no_step")
    }

    private companion object {
        const val FALL_BACK_STEP = 16
        const val FALL_BACK_VERTICAL = 7
        const val FALL_BACK_SPEED = 1.4
        const val REPATH_TICKS = 30
    }
}

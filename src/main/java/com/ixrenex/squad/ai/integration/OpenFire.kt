package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Terminal engage step: the npc stops moving and fires from where it stands.
 * If it has drifted off the standoff spot (or none is set), the spot is moved
 * to where it stands instead of walking back to it.
 */
internal class OpenFire(
    npc: NpcEntity,
    state: EngageState,
    sidearm: Boolean,
) : EngageAction(npc, state, sidearm) {

    override fun step(target: LivingEntity) {
        // Navigation is stopped every step, so the npc fires from where it stands even if a move
        // was under way.
        npc.navigation.stop()
        val here = npc.position()
        val spot = state.spot
        // Drift of up to ARRIVE_DISTANCE (flat) leaves the spot as it is, so small shuffles don't
        // keep re-anchoring it.
        if (spot == null || CombatGeometry.flat(spot, here) > ARRIVE_DISTANCE) {
            // Settle here rather than march back to the spot.
            state.hold(here)
            // Each re-anchor also pushes the next check 60 ahead on the same clock.
            state.nextCheck = clock + 60
        }
    }

    private companion object {
        const val ARRIVE_DISTANCE = 1.0
    }
}

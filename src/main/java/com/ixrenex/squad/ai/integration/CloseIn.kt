package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity

import net.minecraft.world.entity.LivingEntity

/**
 * Rushes toward the squad slot around the target for a random while, then stops and holds for a
 * random bound before finishing.
 */
internal class CloseIn(npc: NpcEntity, state: EngageState, sidearm: Boolean) : EngageAction(npc, state, sidearm) {
    /**
     * null means not started, true means rushing, false means holding.
     */
    private var rushing: Boolean? = null
    private var turnAt = 0

    override fun step(target: LivingEntity) {
        state.stopUnsafePath(target)
        when (rushing) {
            null -> {
                state.letGo()
                rushing = true
                // The rush lasts 25 to 64 clock units, since nextInt(40) yields 0..39.
                turnAt = clock + 25 + npc.getRandom().nextInt(40)
                // With no slot step the NPC still enters the rush phase, just without navigating.
                CombatGeometry.slotStep(npc, target)?.let { state.navigator.navigate(npc, target, it) }
            }
            true -> if (clock >= turnAt) {
                rushing = false
                // The hold lasts 60 to 99 clock units.
                turnAt = clock + 60 + npc.getRandom().nextInt(40)
                npc.navigation.stop()
            }
            false -> if (clock >= turnAt) done("bound")
        }
    }
}

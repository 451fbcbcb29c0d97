/*
 * tick runs for each marching NPC. It updates his approach state, then either walks him to his
 * rally slot at the objective under the ORDER claim or lets that claim go. forgetIndividual and
 * clearAll drop the approach states.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.combat.ObjectiveApproach
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import java.util.UUID
import net.minecraft.core.BlockPos

/**
 * March state kept per NPC while it moves with its squad: his approach to the squad's objective.
 * Dropped when the NPC leaves the level, and cleared with the server.
 */
object SquadMarch {
    /** Within this horizontal distance of his place he has arrived. */
    private const val ARRIVED = 1.5

    private val individuals = HashMap<UUID, ObjectiveApproach.State>()

    /**
     * While the tactics leave [npc] his feet ([tactical] false) and he has no target, he follows his
     * order: under [NpcActivity.ORDER] he walks to his place at the objective, at the pace his
     * approach sets.
     */
    fun tick(npc: NpcEntity, tactical: Boolean) {
        // The approach state is updated on every call, even while tactics hold him.
        individuals.getOrPut(npc.uuid) { ObjectiveApproach.State() }.update(npc)
        val free = !tactical && npc.target == null && NativeTactics.planned(npc) && NativeTactics.movable(npc)
        val place = npc.homeCenter()?.takeIf { free }?.let { SquadAreas.rallySlot(npc, it) }
        // Squared horizontal distances are compared: within 1.5 blocks, or 2.25 squared, he has
        // arrived.
        if (place == null || npc.position().subtract(place).horizontalDistanceSqr() <= ARRIVED * ARRIVED) {
            if (!npc.holds(NpcActivity.ORDER)) return
            npc.release(NpcActivity.ORDER, this)
            // While tactics hold him, his path belongs to them and is left running.
            if (!tactical) npc.navigation.stop()
            return
        }
        npc.claim(NpcActivity.ORDER, this)
        // The path is replanned only when the old one has ended or leads to another block, not on
        // every tick.
        if (npc.navigation.isDone || npc.navigation.path?.target != BlockPos.containing(place)) npc.navigateTo(place, 1.0)
    }

    fun forgetIndividual(id: UUID) {
        individuals.remove(id)
    }

    fun clearAll() {
        individuals.clear()
    }
}

package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.phys.Vec3

/** Range gate for NPC shots: the sidearm reaches 32 blocks, other weapons the class's
 *  maximum fire distance. */
object WeaponReach {
    fun inRange(npc: NpcEntity, from: Vec3, target: Vec3): Boolean {
        val reach = if (npc.usingSidearm) 32.0 else npc.npcClass.maxFireDistance
        // Squared distances avoid a square root; a 32-block reach compares against 1024.
        return from.distanceToSqr(target) <= reach * reach
    }
}

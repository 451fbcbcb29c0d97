/*
 * Builds the NPC attribute set with a NeoForge swim-speed attribute added at 2.0. It also resets
 * that attribute's base to the same value after saved data loads.
 */
package com.ixrenex.squad.entity

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.neoforged.neoforge.common.NeoForgeMod

object NeoForgeNpcAttributes {
    private const val SWIM_SPEED = 2.0

    fun create(): AttributeSupplier.Builder =
        NpcEntity.createAttributes().add(NeoForgeMod.SWIM_SPEED, SWIM_SPEED)

    fun restoreSavedSwimSpeed(npc: LivingEntity) {
        // The ?. call skips an entity that has no swim-speed attribute.
        npc.getAttribute(NeoForgeMod.SWIM_SPEED)?.setBaseValue(SWIM_SPEED)
    }
}

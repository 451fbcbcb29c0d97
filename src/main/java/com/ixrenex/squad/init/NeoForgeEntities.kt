/*
 * Declares the NPC entity type in a deferred register. The subscriber annotation has the mod bus
 * call registerAttributes on its own, while REGISTRY must still be attached to that bus.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.entity.NeoForgeNpcAttributes
import com.ixrenex.squad.entity.NeoForgeNpcEntity
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's entity types, and their default attributes, which a living type needs to be spawned. */
@EventBusSubscriber(modid = ModIdentity.MODID, bus = EventBusSubscriber.Bus.MOD)
object NeoForgeEntities {
    val REGISTRY: DeferredRegister<EntityType<*>> = DeferredRegister.create(Registries.ENTITY_TYPE, ModIdentity.MODID)

    /**
     * A CREATURE type whose hitbox is 0.6 blocks wide and 1.8 tall.
     */
    val NPC: DeferredHolder<EntityType<*>, EntityType<NeoForgeNpcEntity>> = REGISTRY.register("npc") { ->
        EntityType.Builder.of(::NeoForgeNpcEntity, MobCategory.CREATURE).sized(0.6f, 1.8f).build("npc")
    }

    @SubscribeEvent
    fun registerAttributes(event: EntityAttributeCreationEvent) {
        // NPC.get() resolves here because attribute creation fires after entity types are
        // registered.
        event.put(NPC.get(), NeoForgeNpcAttributes.create().build())
    }
}

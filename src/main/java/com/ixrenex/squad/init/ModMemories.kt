/*
 * Owns a private deferred register of brain memory types, and attaches it to the bus of the mod
 * being loaded when init is called.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.neoforged.fml.ModLoadingContext
import net.neoforged.neoforge.registries.DeferredRegister

/** The memory types of the NPC brain. */
object ModMemories {
    private val REGISTRY: DeferredRegister<MemoryModuleType<*>> = DeferredRegister.create(Registries.MEMORY_MODULE_TYPE, ModIdentity.MODID)

    /** Binds the registry to the bus of the mod being constructed. */
    fun init() {
        // The !! throws if the active container has no event bus.
        REGISTRY.register(ModLoadingContext.get().activeContainer.eventBus!!)
    }
}

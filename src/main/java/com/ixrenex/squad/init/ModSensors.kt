package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.ai.sensing.SensorType
import net.neoforged.fml.ModLoadingContext
import net.neoforged.neoforge.registries.DeferredRegister

/** The sensor types of the NPC brain. */
object ModSensors {
    private val REGISTRY: DeferredRegister<SensorType<*>> = DeferredRegister.create(Registries.SENSOR_TYPE, ModIdentity.MODID)

    /** Binds the registry to the bus of the mod being constructed. */
    fun init() {
        REGISTRY.register(ModLoadingContext.get().activeContainer.eventBus!!)
    }
}

package com.ixrenex.squad

import com.ixrenex.squad.combat.PlayerContactCleanup
import com.ixrenex.squad.combat.SquadFocusCleanup
import com.ixrenex.squad.entity.EntityIndexEvents
import com.ixrenex.squad.experience.ExperienceEvents
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.network.ModNetwork
import java.nio.file.Files
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.BusBuilder
import net.neoforged.fml.ModContainer
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.config.ModConfig
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.registries.RegisterEvent
import com.atsuishio.superbwarfare.init.ModEntities
import com.atsuishio.superbwarfare.init.ModItems as WeaponItems

/** The mod loaded once per test JVM as NeoForge loads it, and fresh servers to run it in. */
object TestWorld {
    /** The mod's container, after construction, subscription and the registration events. */
    val mod: ModContainer by lazy {
        val weapons = BusBuilder.builder().build()
        WeaponItems.ITEMS.register(weapons)
        val bus = BusBuilder.builder().build()
        val container = ModContainer(ModIdentity.MODID, bus)
        ModLoadingContext.get().activeContainer = container
        SquadMod(bus, container)
        ModLoadingContext.get().activeContainer = null
        listOf(ServerLifecycle, ServerTick, EntityIndexEvents, ExperienceEvents, PlayerContactCleanup, SquadFocusCleanup)
            .forEach(NeoForge.EVENT_BUS::register)
        listOf(ModNetwork, NeoForgeEntities).forEach(bus::register)
        BuiltInRegistries.REGISTRIES.forEach { registry ->
            weapons.post(RegisterEvent(registry.key()))
            bus.post(RegisterEvent(registry.key()))
        }
        bus.post(EntityAttributeCreationEvent())
        container
    }

    /** The weapons mod's vehicle types, registered once per test JVM as its bus registers them. */
    val vehicles: Unit by lazy {
        val weapons = BusBuilder.builder().build()
        ModEntities.ENTITIES.register(weapons)
        weapons.post(RegisterEvent(BuiltInRegistries.ENTITY_TYPE.key()))
        Unit
    }

    /** A started server with one flat level; its server config loaded, as a server start does. */
    fun server(): MinecraftServer {
        mod.configs.filter { it.type() == ModConfig.Type.SERVER }.forEach { it.spec().acceptDefaults() }
        val server = MinecraftServer(Files.createTempDirectory("server"))
        NeoForge.EVENT_BUS.post(ServerStartedEvent(server))
        return server
    }

    /** Stops [server] as the host does, so the mod's managers forget it. */
    fun stop(server: MinecraftServer) {
        NeoForge.EVENT_BUS.post(ServerStoppingEvent(server))
        NeoForge.EVENT_BUS.post(ServerStoppedEvent(server))
    }
}

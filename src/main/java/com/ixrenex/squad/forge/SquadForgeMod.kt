/*
 * Sets up the whole mod when Forge constructs this class, all inside one init block that runs once
 * per load. It first assigns the SBW-backed port implementations, the packet transport and the
 * settings source, then registers the server config. Next it attaches the deferred registries and
 * the attribute listener to the MOD bus, sets up sensors, memories and the network channel, and
 * registers the gameplay listeners. Client rendering and input wiring are added last, and only on
 * a physical client.
 */
package com.ixrenex.squad.forge

import com.ixrenex.squad.ForgeEvents
import com.ixrenex.squad.ForgeWorldEvents
import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.config.Settings
import com.ixrenex.squad.config.SquadConfig
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.init.ForgeBlockEntities
import com.ixrenex.squad.init.ForgeEntities
import com.ixrenex.squad.init.ModBlocks
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.init.ModMemories
import com.ixrenex.squad.init.ModSensors
import com.ixrenex.squad.integration.sbw.SbwCreativeTab
import com.ixrenex.squad.integration.sbw.SbwDrones
import com.ixrenex.squad.integration.sbw.SbwGear
import com.ixrenex.squad.integration.sbw.SbwGrenades
import com.ixrenex.squad.integration.sbw.SbwGuns
import com.ixrenex.squad.integration.sbw.SbwHearing
import com.ixrenex.squad.integration.sbw.SbwMortars
import com.ixrenex.squad.integration.sbw.SbwPlayerSupply
import com.ixrenex.squad.integration.sbw.SbwVehicles
import com.ixrenex.squad.network.ClientboundPackets
import com.ixrenex.squad.network.ForgeNetwork
import com.ixrenex.squad.network.ServerboundPackets
import com.ixrenex.squad.platform.ForgeLoaderHooks

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.entity.EntityAttributeCreationEvent
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.config.ModConfig
import net.minecraftforge.fml.loading.FMLEnvironment

import thedarkcolour.kotlinforforge.KotlinModLoadingContext

/**
 * Forge entry point for the mod ("ixrenex"). It installs the ports, packet transports and
 * settings, registers the init objects on the MOD bus and the gameplay listeners, and only wires
 * the client side ([SquadForgeClient]) when running on a physical client.
 */
@Mod("ixrenex")
class SquadForgeMod {

    init {
        ModIdentity.LOGGER.info("SBW Squads initializing (Forge)")

        // This one MOD bus receives every registry, listener and creative tab below, and it is
        // also handed on to the client wiring.
        val modBus = KotlinModLoadingContext.get().getKEventBus()

        // All ports are assigned before any registration or listener setup below runs.
        Ports.guns = SbwGuns
        Ports.vehicles = SbwVehicles
        Ports.mortars = SbwMortars
        Ports.grenades = SbwGrenades
        Ports.playerSupply = SbwPlayerSupply
        Ports.drones = SbwDrones
        Ports.gear = SbwGear
        Ports.loader = ForgeLoaderHooks

        // The single ForgeNetwork is both the clientbound and the serverbound transport.
        ClientboundPackets.transport = ForgeNetwork
        ServerboundPackets.transport = ForgeNetwork

        // Settings reads through SquadConfig, whose values are backed by the spec registered on
        // the next line as a SERVER-type config.
        Settings.current = SquadConfig

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SquadConfig.SPEC)

        // --- MOD-bus registration ---------------------------------------------------------------
        ForgeEntities.REGISTRY.register(modBus)
        ModItems.ITEMS.register(modBus)
        ModBlocks.REGISTRY.register(modBus)
        ForgeBlockEntities.REGISTRY.register(modBus)
        // The lambda only forwards the event, so attribute creation happens when Forge fires it
        // after the registries above are attached.
        modBus.addListener { e: EntityAttributeCreationEvent -> ForgeEntities.registerAttributes(e) }

        ModSensors.init()
        ModMemories.init()

        // This runs after both transports point at ForgeNetwork.
        ForgeNetwork.register()

        ForgeEvents.register()
        ForgeWorldEvents.register()
        SbwHearing.register()

        SbwCreativeTab.register(modBus)

        // Client wiring — only when physically on a client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Keeping this behind the Dist check stops client-only classes such as renderers and
            // key mappings from loading on a dedicated server.
            SquadForgeClient.register(modBus)
        }
    }
}

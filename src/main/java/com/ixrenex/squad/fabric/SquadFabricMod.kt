/*
 * Starts the mod on Fabric by putting SBW-backed adapters and Fabric hooks into the shared Ports
 * and ClientboundPackets slots, setting the domain settings source and registering the server
 * config. It then registers blocks, items, entities, brain sensors and memories, network payloads,
 * events and the SBW hooks, in that order. All port and Settings assignments happen before any
 * init or register call runs.
 */
package com.ixrenex.squad.fabric

import com.ixrenex.squad.FabricEvents
import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.config.Settings
import com.ixrenex.squad.config.SquadConfig
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.init.FabricBlockEntities
import com.ixrenex.squad.init.FabricEntities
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
import com.ixrenex.squad.network.FabricClientboundTransport
import com.ixrenex.squad.network.FabricNetwork
import com.ixrenex.squad.platform.FabricLoaderHooks

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry

import net.fabricmc.api.ModInitializer
import net.neoforged.fml.config.ModConfig

/** Fabric mod entry point. */
class SquadFabricMod : ModInitializer {

    override fun onInitialize() {
        ModIdentity.LOGGER.info("SBW Squads initializing (Fabric)")

        // Framework-free domain ports → SBW adapters.
        Ports.guns        = SbwGuns
        Ports.vehicles    = SbwVehicles
        Ports.mortars     = SbwMortars
        Ports.grenades    = SbwGrenades
        Ports.playerSupply = SbwPlayerSupply
        Ports.drones      = SbwDrones
        Ports.gear        = SbwGear
        Ports.loader      = FabricLoaderHooks
        // Server-to-client packets built by ClientboundPackets go out through Fabric API
        // networking.
        ClientboundPackets.transport = FabricClientboundTransport

        // Domain settings, registered as a NeoForge server config.
        Settings.current = SquadConfig
        // As a SERVER config, its values are loaded when a server starts, not during this method.
        NeoForgeConfigRegistry.register("ixrenex", ModConfig.Type.SERVER, SquadConfig.SPEC)

        // Blocks come before items and entity types, so later registries can refer to entries
        // already registered.
        ModBlocks.init(); ModItems.init(); FabricBlockEntities.init(); FabricEntities.init()
        ModSensors.init(); ModMemories.init()
        FabricNetwork.register()

        // Event handlers are hooked last, after all content and networking exist.
        FabricEvents.register()
        SbwHearing.register()       // SBW weapon hearing
        SbwCreativeTab.register()   // SBW creative-tab customization
    }
}

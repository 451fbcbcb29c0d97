package com.ixrenex.squad

import com.ixrenex.squad.config.Settings
import com.ixrenex.squad.config.SquadConfig
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.init.ModBlocks
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.init.ModMemories
import com.ixrenex.squad.init.ModSensors
import com.ixrenex.squad.init.NeoForgeBlockEntities
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.integration.sbw.SbwDrones
import com.ixrenex.squad.integration.sbw.SbwGear
import com.ixrenex.squad.integration.sbw.SbwGrenades
import com.ixrenex.squad.integration.sbw.SbwGuns
import com.ixrenex.squad.integration.sbw.SbwMortars
import com.ixrenex.squad.integration.sbw.SbwPlayerSupply
import com.ixrenex.squad.integration.sbw.SbwVehicles
import com.ixrenex.squad.network.ClientboundPackets
import com.ixrenex.squad.network.NeoForgeClientboundTransport
import com.ixrenex.squad.network.NeoForgeServerboundTransport
import com.ixrenex.squad.network.ServerboundPackets
import com.ixrenex.squad.platform.NeoForgeLoaderHooks

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.config.ModConfig

/**
 * Main mod entry point. The body is one-time wiring: domain ports, network
 * transports, config registration, registries, sensors and memories.
 */
@Mod(ModIdentity.MODID)
class SquadMod(
    bus: IEventBus,
    container: ModContainer
) {
    init {
        ModIdentity.LOGGER.info("SBW Squads initializing")

        // Inject the SBW integration adapters into the shared domain ports.
        Ports.guns = SbwGuns
        Ports.vehicles = SbwVehicles
        Ports.mortars = SbwMortars
        Ports.grenades = SbwGrenades
        Ports.playerSupply = SbwPlayerSupply
        Ports.drones = SbwDrones
        Ports.gear = SbwGear
        Ports.loader = NeoForgeLoaderHooks

        // Bind the NeoForge network adapters into the packet layer.
        ClientboundPackets.transport = NeoForgeClientboundTransport
        ServerboundPackets.transport = NeoForgeServerboundTransport

        // As a SERVER config, its values are loaded when a world's server starts, not here during
        // construction. Reads through Settings must wait until then.
        Settings.current = SquadConfig
        // Register the config spec as a server config.
        container.registerConfig(ModConfig.Type.SERVER, SquadConfig.SPEC)

        // The registries are bound to the mod event bus passed to this constructor. Their entries
        // are created when that bus fires its registration events.
        NeoForgeEntities.REGISTRY.register(bus)
        ModItems.ITEMS.register(bus)
        ModBlocks.REGISTRY.register(bus)
        NeoForgeBlockEntities.REGISTRY.register(bus)
        ModSensors.init()
        ModMemories.init()
    }
}

/*
 * Forwards client events to the mod's input code. Client ticks go to HudClient, login and logout
 * to MapState, and use-key clicks to ToolInput. Key-mapping registration, on the mod bus, takes
 * the bindings from HudKeys.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.ModIdentity
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent

/**
 * NeoForge client-side wiring of the player's input, registered only on a physical client: the
 * HUD key bindings, the client tick, login/logout and the tool's control-click. Nothing here draws.
 */
@EventBusSubscriber(modid = ModIdentity.MODID, value = [Dist.CLIENT])
object SquadClient {
    /** Post runs HudClient once per tick, after the client's own work. */
    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) = HudClient.onClientTick()

    /**
     * Subscribes to the map feed on joining a server.
     */
    @SubscribeEvent
    fun onLoggingIn(event: ClientPlayerNetworkEvent.LoggingIn) = MapState.onLogin()

    /**
     * Clears the map feed on leaving.
     */
    @SubscribeEvent
    fun onLoggingOut(event: ClientPlayerNetworkEvent.LoggingOut) = MapState.onLogout()

    /**
     * A control-click with the use key may switch the held tool's mode; when it does, both the use
     * and the local arm swing are suppressed.
     */
    @SubscribeEvent
    fun onInteraction(event: InputEvent.InteractionKeyMappingTriggered) {
        // Only use clicks are checked; attack and pick clicks pass through unchanged.
        if (event.isUseItem && ToolInput.toggleModeOnControlClick(event.hand)) {
            event.isCanceled = true
            // Cancelling alone does not stop the arm swing, so the swing flag is cleared as well.
            event.setSwingHand(false)
        }
    }

    /** Key mappings are registered on the mod's bus, so they show as rebindable in the Controls menu. */
    @EventBusSubscriber(modid = ModIdentity.MODID, bus = EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
    object Keys {
        /**
         * Registers every binding in HudKeys.KEYS.
         */
        @SubscribeEvent
        fun register(event: RegisterKeyMappingsEvent) = HudKeys.KEYS.forEach(event::register)
    }
}

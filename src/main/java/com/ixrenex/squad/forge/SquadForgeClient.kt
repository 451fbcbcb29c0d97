package com.ixrenex.squad.forge

import com.ixrenex.squad.client.FactionBanner
import com.ixrenex.squad.client.HudClient
import com.ixrenex.squad.client.HudKeys
import com.ixrenex.squad.client.MapState
import com.ixrenex.squad.client.NpcModel
import com.ixrenex.squad.client.ToolInput
import com.ixrenex.squad.client.renderer.NpcRenderer
import com.ixrenex.squad.init.ForgeEntities
import com.ixrenex.squad.integration.sbw.client.SbwClientPorts

import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.client.event.EntityRenderersEvent
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.RegisterKeyMappingsEvent
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.ScreenEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.IEventBus

/**
 * Forge client-side wiring: the NPC model layer + renderer, the HUD key bindings, and the client
 * event listeners (client tick, HUD and screen rendering, login/logout, tool input). Invoked only
 * on a physical client (guarded by the `Dist.CLIENT` check in [SquadForgeMod]).
 */
object SquadForgeClient {

    fun register(modBus: IEventBus) {
        SbwClientPorts.install(modBus)

        // Layer definitions and renderers go on the MOD bus; a model part can only be baked from
        // NpcModel.LAYER once its definition is registered here.
        modBus.addListener { e: EntityRenderersEvent.RegisterLayerDefinitions ->
            e.registerLayerDefinition(NpcModel.LAYER) { NpcModel.createBodyLayer() }
        }
        // NPC.get() is resolved inside the listener, after entity registration has finished,
        // rather than when register() runs.
        modBus.addListener { e: EntityRenderersEvent.RegisterRenderers ->
            e.registerEntityRenderer(ForgeEntities.NPC.get()) { context -> NpcRenderer(context) }
        }
        // Register our key bindings so Forge shows them as rebindable in the vanilla Controls menu.
        modBus.addListener { e: RegisterKeyMappingsEvent -> HudKeys.KEYS.forEach { e.register(it) } }

        val forge = MinecraftForge.EVENT_BUS
        // ClientTickEvent fires at both START and END of each tick; filtering to END runs
        // HudClient once per tick.
        forge.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent::class.java) { e ->
            if (e.phase == TickEvent.Phase.END) {
                HudClient.onClientTick()
            }
        }
        forge.addListener(EventPriority.NORMAL, false, RenderGuiEvent.Post::class.java) { e ->
            HudClient.onRenderGui(e.guiGraphics)
        }
        // Runs after every open screen has rendered, so the banner is drawn on top of the screen's
        // own contents.
        forge.addListener(EventPriority.NORMAL, false, ScreenEvent.Render.Post::class.java) { e ->
            FactionBanner.render(e.screen, e.guiGraphics)
        }
        forge.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingIn::class.java) {
            MapState.onLogin()
        }
        forge.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut::class.java) {
            FactionBanner.onLogout()
            MapState.onLogout()
        }
        // A control-click with the use key may cycle the held tool's mode; when it does, both the
        // use and the local arm-swing are suppressed.
        forge.addListener(EventPriority.NORMAL, false, InputEvent.InteractionKeyMappingTriggered::class.java) { e ->
            if (e.isUseItem && ToolInput.toggleModeOnControlClick(e.hand)) {
                e.isCanceled = true
                // Cancelling alone does not stop the arm swing, so the swing flag is cleared as
                // well.
                e.setSwingHand(false)
            }
        }
    }
}

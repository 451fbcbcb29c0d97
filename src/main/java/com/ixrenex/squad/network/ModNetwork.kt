/*
 * Registers every custom payload the mod sends, in both directions, with NeoForge during payload
 * registration. Client-to-server payloads go to ServerPayloadHandlers, each with the NeoForge
 * handling context wrapped in NeoForgePayloadContext, so server handlers see only the
 * PayloadContext interface. Server-to-client payloads go to ClientPayloadHandlers, and each of
 * those calls runs only when the current distribution is the client. A payload type not listed
 * here is not registered with this registrar, so any new type needs its TYPE and CODEC paired with
 * a handler below.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.client.ClientPayloadHandlers
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * Subscribes `register` to payload registration, so every packet type below is known before any
 * connection is made. Payload registration is posted on the mod's own bus.
 */
@EventBusSubscriber(modid = ModIdentity.MODID, bus = EventBusSubscriber.Bus.MOD)
object ModNetwork {

    /**
     * Each call below binds one payload type to its codec and to the lambda that runs when a
     * payload of that type arrives.
     */
    @SubscribeEvent
    fun register(event: RegisterPayloadHandlersEvent) {
        // The argument is this registrar's network version, which NeoForge compares between client
        // and server, so it has to change whenever a payload's encoding changes in a way an older
        // peer cannot read.
        val r = event.registrar("2")

        // C2S
        r.playToServer(ConfigureToolPayload.TYPE, ConfigureToolPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onConfigureTool(p, NeoForgePayloadContext(ctx)) }
        // Payloads with no fields, like this toggle, drop the decoded instance and give the
        // handler only the wrapped context, so anything about the sender comes from its player().
        r.playToServer(ToggleToolModePayload.TYPE, ToggleToolModePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onToggleToolMode(NeoForgePayloadContext(ctx)) }
        r.playToServer(SquadCmdPayload.TYPE, SquadCmdPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onSquadCmd(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(RequestHudPayload.TYPE, RequestHudPayload.CODEC) { _, ctx -> ServerPayloadHandlers.onRequestHud(NeoForgePayloadContext(ctx)) }
        r.playToServer(HudOrderPayload.TYPE, HudOrderPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onHudOrder(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(HudOrderAllPayload.TYPE, HudOrderAllPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onHudOrderAll(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(ChooseFactionPayload.TYPE, ChooseFactionPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onChooseFaction(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(RouteCmdPayload.TYPE, RouteCmdPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onRouteCmd(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(ConfigureBarracksPayload.TYPE, ConfigureBarracksPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onConfigureBarracks(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(RequestBarracksQueuePayload.TYPE, RequestBarracksQueuePayload.CODEC) { p, ctx -> ServerPayloadHandlers.onRequestBarracksQueue(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(DiplomacyCmdPayload.TYPE, DiplomacyCmdPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onDiplomacyCmd(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(SupplyCmdPayload.TYPE, SupplyCmdPayload.CODEC) { p, ctx -> ServerPayloadHandlers.onSupplyCmd(p, NeoForgePayloadContext(ctx)) }
        r.playToServer(MapSubscribePayload.TYPE, MapSubscribePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onMapSubscribe(NeoForgePayloadContext(ctx)) }

        // S2C
        r.playToClient(OpenCommandScreenPayload.TYPE, OpenCommandScreenPayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openCommandScreen(p.data) }
        // The dist test keeps ClientPayloadHandlers from being reached outside the client
        // distribution. Squad details, like the map feed, is passed through enqueueWork, which
        // defers the update to the client's main thread, while the screen-opening payloads call
        // their handler directly.
        r.playToClient(SquadDetailsPayload.TYPE, SquadDetailsPayload.CODEC) { p, ctx -> if (FMLEnvironment.dist == Dist.CLIENT) ctx.enqueueWork { ClientPayloadHandlers.squadDetails(p.data) } }
        r.playToClient(OpenHudPayload.TYPE, OpenHudPayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openHud(p.data) }
        // Field-less client-bound payloads, such as the faction picker here and the recruit
        // screen, ignore both lambda arguments.
        r.playToClient(OpenFactionPickPayload.TYPE, OpenFactionPickPayload.CODEC) { _, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openFactionPick() }
        r.playToClient(PlayerFactionPayload.TYPE, PlayerFactionPayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.playerFaction(p.faction) }
        r.playToClient(OpenRecruitScreenPayload.TYPE, OpenRecruitScreenPayload.CODEC) { _, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openRecruitScreenFromHeldItem() }
        r.playToClient(OpenRoutesScreenPayload.TYPE, OpenRoutesScreenPayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openRoutesScreen(p.data) }
        // Only the count of route points is sent for finishing a route, not the points themselves.
        r.playToClient(OpenFinishRoutePayload.TYPE, OpenFinishRoutePayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openFinishRoute(p.pointCount) }
        r.playToClient(MapFeedPayload.TYPE, MapFeedPayload.CODEC) { p, ctx -> if (FMLEnvironment.dist == Dist.CLIENT) ctx.enqueueWork { ClientPayloadHandlers.mapFeed(p.data) } }
        r.playToClient(OpenDiplomacyPayload.TYPE, OpenDiplomacyPayload.CODEC) { p, _ -> if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openDiplomacyScreen(p.data) }
        // Barracks and supply payloads also carry the block position that their data belongs to.
        r.playToClient(OpenBarracksScreenPayload.TYPE, OpenBarracksScreenPayload.CODEC) { p, _ ->
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openBarracksScreen(p.pos, p.config)
        }
        // Here enqueueWork is called on every distribution and the dist test runs inside the
        // queued task, so the queue update is applied only on the client and only when the main
        // thread runs it.
        r.playToClient(BarracksQueuePayload.TYPE, BarracksQueuePayload.CODEC) { p, ctx ->
            ctx.enqueueWork {
                if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.barracksQueue(p.pos, p.data)
            }
        }
        r.playToClient(OpenSupplyScreenPayload.TYPE, OpenSupplyScreenPayload.CODEC) { p, _ ->
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openSupplyScreen(p.pos, p.data)
        }
    }
}

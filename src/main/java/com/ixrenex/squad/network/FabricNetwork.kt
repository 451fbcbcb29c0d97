/*
 * Registers the mod's custom payload types for the play phase on Fabric's networking API.
 * Client-to-server types go through toServer, which registers the codec and a global server
 * receiver. That receiver wraps Fabric's context in FabricPayloadContext and forwards the decoded
 * payload to ServerPayloadHandlers. Server-to-client types go through toClient, which registers
 * only the codec, since the server only encodes them. register has to run before any of these
 * payloads is sent or received, because Fabric looks up a type's codec to encode or decode it.
 */
package com.ixrenex.squad.network

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * Registers every packet on Fabric's custom-payload network system and wires handlers. All
 * payload/handler logic lives in [ServerPayloadHandlers]; this file is pure registration glue.
 */
object FabricNetwork {

    /** Register a client-to-server payload type on the PLAY protocol together with its server receiver. */
    private fun <T : class_8710> toServer(
        type: class_8710.class_9154<T>,
        codec: class_9139<in class_9129, T>,
        handler: (T, PayloadContext) -> Unit
    ) {
        // The codec is registered first because Fabric's receiver registration expects the payload
        // type to already be in this registry.
        PayloadTypeRegistry.playC2S().register(type, codec)
        // A new FabricPayloadContext is built for each packet, so handlers see only the
        // PayloadContext interface and no Fabric types.
        ServerPlayNetworking.registerGlobalReceiver(type) { p, ctx -> handler(p, FabricPayloadContext(ctx)) }
    }

    /** Register a server-to-client-only payload type (no server receiver). */
    fun <T : class_8710> toClient(
        type: class_8710.class_9154<T>,
        codec: class_9139<in class_9129, T>
    ) {
        // Only the codec is needed here because the server never receives these types; it uses the
        // codec to encode them when sending.
        PayloadTypeRegistry.playS2C().register(type, codec)
    }

    /**
     * Calling this a second time would register every type again, which Fabric's payload registry
     * rejects with an exception.
     */
    fun register() {
        // C2S (client → server).
        toServer(ConfigureToolPayload.TYPE, ConfigureToolPayload.CODEC, ServerPayloadHandlers::onConfigureTool)
        // These handlers take only the context, so a lambda drops the decoded payload; RequestHud
        // and MapSubscribe below follow the same pattern.
        toServer(ToggleToolModePayload.TYPE, ToggleToolModePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onToggleToolMode(ctx) }
        toServer(SquadCmdPayload.TYPE, SquadCmdPayload.CODEC, ServerPayloadHandlers::onSquadCmd)
        toServer(RequestHudPayload.TYPE, RequestHudPayload.CODEC) { _, ctx -> ServerPayloadHandlers.onRequestHud(ctx) }
        toServer(HudOrderPayload.TYPE, HudOrderPayload.CODEC, ServerPayloadHandlers::onHudOrder)
        toServer(HudOrderAllPayload.TYPE, HudOrderAllPayload.CODEC, ServerPayloadHandlers::onHudOrderAll)
        toServer(ChooseFactionPayload.TYPE, ChooseFactionPayload.CODEC, ServerPayloadHandlers::onChooseFaction)
        toServer(RouteCmdPayload.TYPE, RouteCmdPayload.CODEC, ServerPayloadHandlers::onRouteCmd)
        toServer(ConfigureBarracksPayload.TYPE, ConfigureBarracksPayload.CODEC, ServerPayloadHandlers::onConfigureBarracks)
        toServer(RequestBarracksQueuePayload.TYPE, RequestBarracksQueuePayload.CODEC, ServerPayloadHandlers::onRequestBarracksQueue)
        toServer(DiplomacyCmdPayload.TYPE, DiplomacyCmdPayload.CODEC, ServerPayloadHandlers::onDiplomacyCmd)
        toServer(SupplyCmdPayload.TYPE, SupplyCmdPayload.CODEC, ServerPayloadHandlers::onSupplyCmd)
        toServer(MapSubscribePayload.TYPE, MapSubscribePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onMapSubscribe(ctx) }

        // S2C (server → client). Only the payload types are registered here; no server receiver.
        toClient(OpenCommandScreenPayload.TYPE, OpenCommandScreenPayload.CODEC)
        toClient(SquadDetailsPayload.TYPE, SquadDetailsPayload.CODEC)
        toClient(OpenHudPayload.TYPE, OpenHudPayload.CODEC)
        toClient(OpenFactionPickPayload.TYPE, OpenFactionPickPayload.CODEC)
        toClient(PlayerFactionPayload.TYPE, PlayerFactionPayload.CODEC)
        toClient(OpenRecruitScreenPayload.TYPE, OpenRecruitScreenPayload.CODEC)
        toClient(OpenRoutesScreenPayload.TYPE, OpenRoutesScreenPayload.CODEC)
        toClient(OpenFinishRoutePayload.TYPE, OpenFinishRoutePayload.CODEC)
        toClient(MapFeedPayload.TYPE, MapFeedPayload.CODEC)
        toClient(OpenDiplomacyPayload.TYPE, OpenDiplomacyPayload.CODEC)
        toClient(OpenBarracksScreenPayload.TYPE, OpenBarracksScreenPayload.CODEC)
        toClient(BarracksQueuePayload.TYPE, BarracksQueuePayload.CODEC)
        toClient(OpenSupplyScreenPayload.TYPE, OpenSupplyScreenPayload.CODEC)
    }
}

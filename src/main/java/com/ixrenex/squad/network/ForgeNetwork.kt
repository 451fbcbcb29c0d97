/*
 * Puts every payload of the mod on one Forge SimpleChannel and exposes it through the two
 * transport interfaces: sending to one player for clientbound traffic and sending to the server
 * for serverbound traffic. register() must run on both sides in the same order before anything is
 * sent, because each toServer or toClient call takes the next message index from the shared nextId
 * counter. Serverbound messages are decoded with their PayloadCodec and passed on the main thread
 * to ServerPayloadHandlers, with the sender wrapped in a ForgePayloadContext. Clientbound messages
 * go to ClientPayloadHandlers.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.client.ClientPayloadHandlers
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.network.NetworkDirection
import net.minecraftforge.network.NetworkEvent
import net.minecraftforge.network.NetworkRegistry
import net.minecraftforge.network.PacketDistributor
import net.minecraftforge.network.simple.SimpleChannel

/**
 * Forge networking: one SimpleChannel with a protocol version that both sides must match.
 * Clientbound handlers only run on the physical client, guarded by a Dist.CLIENT check.
 */
object ForgeNetwork : ClientboundTransport, ServerboundTransport {
    /**
     * Each side advertises this version string, and a peer whose string differs fails the equals
     * checks and is refused.
     */
    private const val PROTOCOL = "2"

    /**
     * The supplier gives this side's version, and the two predicates accept the remote side's
     * version only when it equals PROTOCOL exactly.
     */
    private val CHANNEL: SimpleChannel = NetworkRegistry.newSimpleChannel(
        ModIdentity.loc("main"),
        { PROTOCOL }, PROTOCOL::equals, PROTOCOL::equals,
    )

    /**
     * This is the discriminator for the next registered message and goes up by one per
     * registration. With the current register() order, ConfigureToolPayload gets 0,
     * MapSubscribePayload gets 12 and OpenCommandScreenPayload gets 13.
     */
    private var nextId = 0

    /**
     * Targets the single connection of the given player through the PLAYER distributor.
     */
    override fun send(player: ServerPlayer, payload: PacketPayload) {
        CHANNEL.send(PacketDistributor.PLAYER.with { player }, payload)
    }

    /**
     * Sends from the client to the server on the same channel.
     */
    override fun send(payload: PacketPayload) {
        CHANNEL.sendToServer(payload)
    }

    /**
     * The serverbound handler receives the decoded payload and a context that carries the sending
     * player.
     */
    private fun <T : PacketPayload> toServer(
        type: Class<T>, codec: PayloadCodec<T>, handler: (T, PayloadContext) -> Unit,
    ) {
        // nextId++ uses the current value as this message's id, then advances the counter. The
        // encoder lambda swaps its arguments to fit the codec's (buf, value) order.
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder { value, buf -> codec.encode(buf, value) }
            .decoder { buf -> codec.decode(buf) }
            .consumerMainThread { value, ctx ->
                val sender = ctx.get().sender
                // A context without a sending player drops the message, and the handler is never
                // called.
                if (sender != null) handler(value, ForgePayloadContext(sender))
            }
            .add()
    }

    /**
     * Clientbound handlers get only the decoded payload, with no context.
     */
    private fun <T : PacketPayload> toClient(
        type: Class<T>, codec: PayloadCodec<T>, handler: (T) -> Unit,
    ) {
        // Registered on both sides; the handler itself only runs on the physical client.
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder { value, buf -> codec.encode(buf, value) }
            .decoder { buf -> codec.decode(buf) }
            .consumerMainThread { value, _ ->
                if (FMLEnvironment.dist == Dist.CLIENT) handler(value)
            }
            .add()
    }

    /**
     * The call order here fixes every payload's id. Inserting or reordering entries breaks
     * agreement with peers that use the old order, so any such change should come with a new
     * PROTOCOL value.
     */
    fun register() {
        toServer(ConfigureToolPayload::class.java, ConfigureToolPayload.CODEC, ServerPayloadHandlers::onConfigureTool)
        // Like the RequestHud and MapSubscribe entries, this handler uses only the sender context
        // and ignores the payload's contents.
        toServer(ToggleToolModePayload::class.java, ToggleToolModePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onToggleToolMode(ctx) }
        toServer(SquadCmdPayload::class.java, SquadCmdPayload.CODEC, ServerPayloadHandlers::onSquadCmd)
        toServer(RequestHudPayload::class.java, RequestHudPayload.CODEC) { _, ctx -> ServerPayloadHandlers.onRequestHud(ctx) }
        toServer(HudOrderPayload::class.java, HudOrderPayload.CODEC, ServerPayloadHandlers::onHudOrder)
        toServer(HudOrderAllPayload::class.java, HudOrderAllPayload.CODEC, ServerPayloadHandlers::onHudOrderAll)
        toServer(ChooseFactionPayload::class.java, ChooseFactionPayload.CODEC, ServerPayloadHandlers::onChooseFaction)
        toServer(RouteCmdPayload::class.java, RouteCmdPayload.CODEC, ServerPayloadHandlers::onRouteCmd)
        toServer(ConfigureBarracksPayload::class.java, ConfigureBarracksPayload.CODEC, ServerPayloadHandlers::onConfigureBarracks)
        toServer(RequestBarracksQueuePayload::class.java, RequestBarracksQueuePayload.CODEC, ServerPayloadHandlers::onRequestBarracksQueue)
        toServer(DiplomacyCmdPayload::class.java, DiplomacyCmdPayload.CODEC, ServerPayloadHandlers::onDiplomacyCmd)
        toServer(SupplyCmdPayload::class.java, SupplyCmdPayload.CODEC, ServerPayloadHandlers::onSupplyCmd)
        toServer(MapSubscribePayload::class.java, MapSubscribePayload.CODEC) { _, ctx -> ServerPayloadHandlers.onMapSubscribe(ctx) }

        // Each clientbound lambda unpacks the payload's fields into the matching
        // ClientPayloadHandlers call.
        toClient(OpenCommandScreenPayload::class.java, OpenCommandScreenPayload.CODEC) { ClientPayloadHandlers.openCommandScreen(it.data) }
        toClient(SquadDetailsPayload::class.java, SquadDetailsPayload.CODEC) { ClientPayloadHandlers.squadDetails(it.data) }
        toClient(OpenHudPayload::class.java, OpenHudPayload.CODEC) { ClientPayloadHandlers.openHud(it.data) }
        // The payload carries nothing that is used, so receiving it only triggers opening the
        // screen.
        toClient(OpenFactionPickPayload::class.java, OpenFactionPickPayload.CODEC) { ClientPayloadHandlers.openFactionPick() }
        toClient(PlayerFactionPayload::class.java, PlayerFactionPayload.CODEC) { ClientPayloadHandlers.playerFaction(it.faction) }
        // The recruit screen is built from the item the client is holding, not from payload data.
        toClient(OpenRecruitScreenPayload::class.java, OpenRecruitScreenPayload.CODEC) { ClientPayloadHandlers.openRecruitScreenFromHeldItem() }
        toClient(OpenRoutesScreenPayload::class.java, OpenRoutesScreenPayload.CODEC) { ClientPayloadHandlers.openRoutesScreen(it.data) }
        // Only the point count is forwarded to the client handler.
        toClient(OpenFinishRoutePayload::class.java, OpenFinishRoutePayload.CODEC) { ClientPayloadHandlers.openFinishRoute(it.pointCount) }
        toClient(MapFeedPayload::class.java, MapFeedPayload.CODEC) { ClientPayloadHandlers.mapFeed(it.data) }
        toClient(OpenDiplomacyPayload::class.java, OpenDiplomacyPayload.CODEC) { ClientPayloadHandlers.openDiplomacyScreen(it.data) }
        // Both the block position and the config are forwarded, so the screen knows which barracks
        // it edits.
        toClient(OpenBarracksScreenPayload::class.java, OpenBarracksScreenPayload.CODEC) { ClientPayloadHandlers.openBarracksScreen(it.pos, it.config) }
        toClient(BarracksQueuePayload::class.java, BarracksQueuePayload.CODEC) { ClientPayloadHandlers.barracksQueue(it.pos, it.data) }
        toClient(OpenSupplyScreenPayload::class.java, OpenSupplyScreenPayload.CODEC) { ClientPayloadHandlers.openSupplyScreen(it.pos, it.data) }
    }
}

// Stand-in for the host (NeoForge): sends payloads; the host hands them over in process.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /**
     * Until connect is called, sending throws; NeoForge sends over the player's network connection
     * instead.
     */
    private static BiConsumer<ServerPlayer, CustomPacketPayload> toClient = (player, payload) -> {
        throw new IllegalStateException("No client connection");
    };
    private static Consumer<CustomPacketPayload> toServer = payload -> {
        throw new IllegalStateException("No server connection");
    };

    private PacketDistributor() {
    }

    /** The host's side: where payloads go once sent. */
    public static void connect(BiConsumer<ServerPlayer, CustomPacketPayload> clientbound, Consumer<CustomPacketPayload> serverbound) {
        toClient = clientbound;
        toServer = serverbound;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient.accept(player, payload);
        for (CustomPacketPayload more : payloads) toClient.accept(player, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer.accept(payload);
        for (CustomPacketPayload more : payloads) toServer.accept(more);
    }
}

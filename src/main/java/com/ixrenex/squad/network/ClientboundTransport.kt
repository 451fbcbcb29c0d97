package com.ixrenex.squad.network

import net.minecraft.server.level.ServerPlayer

/**
 * Loader-agnostic sink for server→client packets. Server-side mod code only
 * ever talks to this interface.
 */
fun interface ClientboundTransport {
    /**
     * Because this is a fun interface, a lambda can implement it. sendToClient throws if the
     * transport is not set yet.
     */
    fun send(player: ServerPlayer, payload: PacketPayload)
}

/** Sends [payload] to [player] through [ClientboundPackets.transport]. */
fun sendToClient(player: ServerPlayer, payload: PacketPayload) =
    ClientboundPackets.transport.send(player, payload)

/** Sends [payload] to the server through [ServerboundPackets.transport]. */
fun sendToServer(payload: PacketPayload) =
    ServerboundPackets.transport.send(payload)

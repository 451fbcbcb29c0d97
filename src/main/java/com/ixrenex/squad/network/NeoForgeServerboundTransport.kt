/*
 * Sends a payload from the client to the server through PacketDistributor.
 */
package com.ixrenex.squad.network

import net.neoforged.neoforge.network.PacketDistributor

object NeoForgeServerboundTransport : ServerboundTransport {
    override fun send(payload: PacketPayload) {
        PacketDistributor.sendToServer(payload)
    }
}

/*
 * Delivers a payload from the server to one player's client through PacketDistributor.
 */
package com.ixrenex.squad.network

import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object NeoForgeClientboundTransport : ClientboundTransport {
    override fun send(player: ServerPlayer, payload: PacketPayload) {
        PacketDistributor.sendToPlayer(player, payload)
    }
}

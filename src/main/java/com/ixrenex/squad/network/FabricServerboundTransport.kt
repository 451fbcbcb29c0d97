package com.ixrenex.squad.network

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_8710

/** Fabric flavor: send via Fabric's custom-payload client system. */
object FabricServerboundTransport : ServerboundTransport {
    /**
     * Throws ClassCastException if the payload is not a vanilla custom payload.
     */
    override fun send(payload: PacketPayload) = ClientPlayNetworking.send(payload as class_8710)
}

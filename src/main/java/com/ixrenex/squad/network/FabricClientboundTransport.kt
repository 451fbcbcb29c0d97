package com.ixrenex.squad.network

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_3222
import net.minecraft.class_8710

/** Fabric s2c transport — sends via Fabric API networking. */
object FabricClientboundTransport : ClientboundTransport {
    override fun send(player: class_3222, payload: PacketPayload) {
        // The cast throws ClassCastException for any payload that is not also a class_8710.
        ServerPlayNetworking.send(player, payload as class_8710)
    }
}

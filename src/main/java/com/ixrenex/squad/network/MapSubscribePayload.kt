/*
 * Singleton payload for map_subscribe whose packet carries no bytes.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Data-less payload for the map_subscribe packet. */
object MapSubscribePayload : PacketPayload {
    val TYPE = CustomPacketPayload.Type<MapSubscribePayload>(ModIdentity.loc("map_subscribe"))
    /**
     * Decoding always yields this same object.
     */
    val CODEC = Codecs.unit(MapSubscribePayload)

    override fun type() = TYPE
}

/*
 * Defines a field-less server-to-client payload; ModNetwork routes it to
 * ClientPayloadHandlers.openFactionPick.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

object OpenFactionPickPayload : PacketPayload {
    override fun type(): CustomPacketPayload.Type<OpenFactionPickPayload> = TYPE
    /**
     * The id comes from ModIdentity.loc and has to differ from every other registered payload id.
     */
    val TYPE = CustomPacketPayload.Type<OpenFactionPickPayload>(ModIdentity.loc("open_faction_pick"))
    /**
     * With no fields to encode, the codec is built from the singleton instance itself.
     */
    val CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenFactionPickPayload> = Codecs.unit(OpenFactionPickPayload)
}

/*
 * Defines a field-less server-to-client payload; ModNetwork routes it to
 * ClientPayloadHandlers.openRecruitScreenFromHeldItem.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

object OpenRecruitScreenPayload : PacketPayload {
    override fun type(): CustomPacketPayload.Type<OpenRecruitScreenPayload> = TYPE
    /**
     * The id comes from ModIdentity.loc and has to differ from every other registered payload id.
     */
    val TYPE = CustomPacketPayload.Type<OpenRecruitScreenPayload>(ModIdentity.loc("open_recruit_screen"))
    /**
     * With no fields to encode, the codec is built from the singleton instance itself.
     */
    val CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenRecruitScreenPayload> = Codecs.unit(OpenRecruitScreenPayload)
}

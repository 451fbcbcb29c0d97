/*
 * Carries a block position and an NBT compound under the barracks_queue id, serialized by a
 * two-field codec that writes the position first and the tag second.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Barracks queue data for the block at [pos]. */
class BarracksQueuePayload(
    val pos: BlockPos,
    val data: CompoundTag
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<BarracksQueuePayload>(ModIdentity.loc("barracks_queue"))

        /**
         * Decoding reads the position and then the tag and passes both to the constructor, so
         * swapping the pairs changes the wire layout for both sides.
         */
        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, BarracksQueuePayload::pos,
            Codecs.COMPOUND_TAG, BarracksQueuePayload::data,
            ::BarracksQueuePayload
        )
    }
}

/*
 * Carries a supply point's position and screen data; onSupplyCmd sends it after each supply
 * command, only when a SupplyBlockEntity stands at that position, with the tag from
 * SupplyPoints.screen.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the screen of the supply point at [pos] with its [data]. */
class OpenSupplyScreenPayload(
    val pos: BlockPos,
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenSupplyScreenPayload>(ModIdentity.loc("open_supply_screen"))

        /**
         * Position first, then the tag, matching the constructor's parameter order.
         */
        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, OpenSupplyScreenPayload::pos,
            Codecs.COMPOUND_TAG, OpenSupplyScreenPayload::data,
            ::OpenSupplyScreenPayload
        )
    }
}

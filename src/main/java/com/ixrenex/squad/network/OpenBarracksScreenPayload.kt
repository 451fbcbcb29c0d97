/*
 * Carries a barracks position and its configuration tag to open that barracks' screen, with the
 * same fields and codec layout as ConfigureBarracksPayload, which the server's onConfigureBarracks
 * receives.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the screen of the barracks at [pos] with its [config]. */
class OpenBarracksScreenPayload(
    val pos: BlockPos,
    val config: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenBarracksScreenPayload>(ModIdentity.loc("open_barracks_screen"))

        /**
         * Block position first, then the tag, matching the constructor's parameter order.
         */
        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, OpenBarracksScreenPayload::pos,
            Codecs.COMPOUND_TAG, OpenBarracksScreenPayload::config,
            ::OpenBarracksScreenPayload
        )
    }
}

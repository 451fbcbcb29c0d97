/*
 * Carries a barracks configuration the player edited, keyed by block position; onConfigureBarracks
 * hands position, sender and tag to Barracks.configure without reading the tag itself.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The configuration a player set for the barracks at [pos]. */
class ConfigureBarracksPayload(
    val pos: BlockPos,
    val config: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<ConfigureBarracksPayload>(ModIdentity.loc("configure_barracks"))

        /**
         * Position first, then the tag; the constructor reference rebuilds the payload from the
         * two values in that order.
         */
        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, ConfigureBarracksPayload::pos,
            Codecs.COMPOUND_TAG, ConfigureBarracksPayload::config,
            ::ConfigureBarracksPayload
        )
    }
}

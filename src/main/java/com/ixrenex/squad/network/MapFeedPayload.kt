/*
 * Wraps one update of the map feed in a single compound tag, so its fields can change without
 * touching the codec; a player joins the feed through onMapSubscribe.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** One update of the map feed: squads, loose men and vehicles the player may see. */
class MapFeedPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<MapFeedPayload>(ModIdentity.loc("map_feed"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, MapFeedPayload::data,
            ::MapFeedPayload
        )
    }
}

/*
 * Asks the server for one barracks' queue; onRequestBarracksQueue answers with a
 * BarracksQueuePayload for the same position, or sends nothing when Barracks.queue returns null
 * for it.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Asks for the queue of the barracks at [pos]. */
class RequestBarracksQueuePayload(
    val pos: BlockPos,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<RequestBarracksQueuePayload>(ModIdentity.loc("request_barracks_queue"))

        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, RequestBarracksQueuePayload::pos,
            ::RequestBarracksQueuePayload
        )
    }
}

/*
 * Carries the snapshot ServerPayloadHandlers.details builds, sent after a squad is selected with
 * action 10 or after a merge with action 11, when it describes the target squad.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The snapshot of one squad the details screen shows. */
class SquadDetailsPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<SquadDetailsPayload>(ModIdentity.loc("squad_details"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, SquadDetailsPayload::data,
            ::SquadDetailsPayload
        )
    }
}

/*
 * Carries the diplomacy standing to the client; onDiplomacyCmd sends it after every command that
 * gets past its checks, filled by Diplomacy.standing for the sender's own faction.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the diplomacy screen with the factions' standing in [data]. */
class OpenDiplomacyPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenDiplomacyPayload>(ModIdentity.loc("open_diplomacy"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, OpenDiplomacyPayload::data,
            ::OpenDiplomacyPayload
        )
    }
}

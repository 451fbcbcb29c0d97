/*
 * Carries one compound tag that fills the command screen; the codec sends it whole, so its keys
 * are agreed only between the code that fills it and the screen that reads it.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the command screen with the player's squads in [data]. */
class OpenCommandScreenPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenCommandScreenPayload>(ModIdentity.loc("open_command_screen"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, OpenCommandScreenPayload::data,
            ::OpenCommandScreenPayload
        )
    }
}

/*
 * Carries the HUD snapshot; onRequestHud answers each request with one, built by ownSquads as a
 * Squads list of the sender's squads in his level.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The HUD snapshot of the player's squads. */
class OpenHudPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenHudPayload>(ModIdentity.loc("open_hud"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, OpenHudPayload::data,
            ::OpenHudPayload
        )
    }
}

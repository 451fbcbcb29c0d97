/*
 * Carries the routes screen's data; onRouteCmd action 6 sends it with the tag routes() builds, a
 * Routes list and a Squads list, both limited to what the sender owns.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the routes screen with the player's routes and squads in [data]. */
class OpenRoutesScreenPayload(
    val data: CompoundTag,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenRoutesScreenPayload>(ModIdentity.loc("open_routes_screen"))

        val CODEC = Codecs.composite(
            Codecs.COMPOUND_TAG, OpenRoutesScreenPayload::data,
            ::OpenRoutesScreenPayload
        )
    }
}

/*
 * Carries the point count of the route being recorded; onRouteCmd sends it after action 1 adds the
 * looked-at block, with the count RouteRecording.add returns, and sends nothing on a miss.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opens the screen that names and saves the route being recorded, of [pointCount] points. */
class OpenFinishRoutePayload(
    val pointCount: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenFinishRoutePayload>(ModIdentity.loc("open_finish_route"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, OpenFinishRoutePayload::pointCount,
            ::OpenFinishRoutePayload
        )
    }
}

/*
 * Carries a route command; onRouteCmd reads actions 0 to 6, parses routeId as a UUID that becomes
 * null when malformed, and takes text as the route name for 2 or a squad id for 5.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** A command on the patrol routes: [action] names what to do with route [routeId], [text] is its argument. */
class RouteCmdPayload(
    val action: Int,
    val routeId: String,
    val text: String,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<RouteCmdPayload>(ModIdentity.loc("route_cmd"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, RouteCmdPayload::action,
            Codecs.STRING, RouteCmdPayload::routeId,
            Codecs.STRING, RouteCmdPayload::text,
            ::RouteCmdPayload
        )
    }
}

/*
 * A request with no fields that the server answers through onRequestHud with an OpenHudPayload of
 * the sender's squads.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Asks the server for the HUD snapshot of the sender's squads; carries no data. */
object RequestHudPayload : PacketPayload {
    val TYPE = CustomPacketPayload.Type<RequestHudPayload>(ModIdentity.loc("request_hud"))
    /**
     * Declared as an object, so every request is the same instance and carries nothing.
     */
    val CODEC = Codecs.unit(RequestHudPayload)

    override fun type() = TYPE
}

/*
 * A request with no fields; onToggleToolMode stores 1 minus the held tool's Mode, so a tool
 * without the key reads 0 and becomes 1.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Asks the server to switch the held tool to its other mode; carries no data. */
object ToggleToolModePayload : PacketPayload {
    val TYPE = CustomPacketPayload.Type<ToggleToolModePayload>(ModIdentity.loc("toggle_tool_mode"))
    val CODEC = Codecs.unit(ToggleToolModePayload)

    override fun type() = TYPE
}

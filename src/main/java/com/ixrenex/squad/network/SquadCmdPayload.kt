/*
 * Carries one squad command to the server; onSquadCmd acts on actions 2, 4, 6, 10, 11 and 12,
 * taking value as the order ordinal for 2 and text as the target squad's id for 11.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** A command on one squad from its screens: [action] names what to do, [value] and [text] are its argument. */
class SquadCmdPayload(
    val action: Int,
    val squadId: String,
    val value: Int,
    val text: String,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<SquadCmdPayload>(ModIdentity.loc("squad_cmd"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, SquadCmdPayload::action,
            Codecs.STRING, SquadCmdPayload::squadId,
            Codecs.VAR_INT, SquadCmdPayload::value,
            Codecs.STRING, SquadCmdPayload::text,
            ::SquadCmdPayload
        )
    }
}

/*
 * Carries one order ordinal meant for all the sender's squads; onHudOrderAll turns it into a
 * SquadOrder and applies it only to owned squads whose kind lists that order as available.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** An order given from the HUD to every squad of the sender: [order] is a SquadOrder ordinal. */
class HudOrderAllPayload(
    val order: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<HudOrderAllPayload>(ModIdentity.loc("hud_order_all"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, HudOrderAllPayload::order,
            ::HudOrderAllPayload
        )
    }
}

/*
 * Carries an order for one squad, named by its id as text; onHudOrder ignores ids that do not
 * parse or name another player's squad, and otherwise sets the order and issues it at once.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** An order given from the HUD to one squad: [order] is a SquadOrder ordinal. */
class HudOrderPayload(
    val squadId: String,
    val order: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<HudOrderPayload>(ModIdentity.loc("hud_order"))

        val CODEC = Codecs.composite(
            Codecs.STRING, HudOrderPayload::squadId,
            Codecs.VAR_INT, HudOrderPayload::order,
            ::HudOrderPayload
        )
    }
}

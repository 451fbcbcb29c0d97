/*
 * Carries a diplomacy action and a target faction to the server; onDiplomacyCmd treats 0 as
 * propose, 1 as break and any other value as a request for the screen, and replies with
 * OpenDiplomacyPayload whenever it gets that far.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** A diplomacy command of the player's faction towards [faction] (a SquadFaction ordinal). */
class DiplomacyCmdPayload(
    val action: Int,
    val faction: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<DiplomacyCmdPayload>(ModIdentity.loc("diplomacy_cmd"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, DiplomacyCmdPayload::action,
            Codecs.VAR_INT, DiplomacyCmdPayload::faction,
            ::DiplomacyCmdPayload
        )
    }
}

/*
 * Tells the client the player's faction as an ordinal, with -1 meaning none, so a reader must
 * check the range before indexing SquadFaction.entries with it.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The player's faction as a SquadFaction ordinal, or -1 for none. */
class PlayerFactionPayload(
    val faction: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<PlayerFactionPayload>(ModIdentity.loc("player_faction"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, PlayerFactionPayload::faction,
            ::PlayerFactionPayload
        )
    }
}

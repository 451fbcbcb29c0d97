/*
 * Carries a faction choice to the server, where onChooseFaction drops any ordinal outside
 * SquadFaction.entries and otherwise records the faction for the sender and syncs it back to him.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The faction the player picked: a SquadFaction ordinal. */
class ChooseFactionPayload(
    val faction: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<ChooseFactionPayload>(ModIdentity.loc("choose_faction"))

        val CODEC = Codecs.composite(
            Codecs.VAR_INT, ChooseFactionPayload::faction,
            ::ChooseFactionPayload
        )
    }
}

/*
 * Carries a supply command to the server; onSupplyCmd passes position, action and value unread to
 * SupplyPoints.command, then sends the supply screen back if a SupplyBlockEntity stands there.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** A command on the supply point at [pos]: [action] names what to do, [value] is its argument. */
class SupplyCmdPayload(
    val pos: BlockPos,
    val action: Int,
    val value: Int,
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<SupplyCmdPayload>(ModIdentity.loc("supply_cmd"))

        val CODEC = Codecs.composite(
            Codecs.BLOCK_POS, SupplyCmdPayload::pos,
            Codecs.VAR_INT, SupplyCmdPayload::action,
            Codecs.VAR_INT, SupplyCmdPayload::value,
            ::SupplyCmdPayload
        )
    }
}

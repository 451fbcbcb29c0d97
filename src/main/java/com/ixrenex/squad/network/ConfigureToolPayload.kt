/*
 * Carries eight tool settings under the configure_tool id: seven integers and one flag. A
 * hand-written codec writes them in constructor order and reads them back positionally into the
 * constructor.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Tool configuration: class, rank, faction, preset and vehicle model choices. */
class ConfigureToolPayload(
    val cls: Int,
    val rank: Int,
    val faction: Int,
    val preset: Int,
    val vehicle: Boolean,
    val vehicleModel: Int,
    val tankModel: Int,
    val heliModel: Int
) : PacketPayload {

    override fun type() = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<ConfigureToolPayload>(ModIdentity.loc("configure_tool"))

        /**
         * The decoder has no field names and relies only on position, so each write below must
         * stay paired with the read at the same index.
         */
        val CODEC = Codecs.of<ConfigureToolPayload>(
            { buf, p ->
                buf.writeVarInt(p.cls)
                buf.writeVarInt(p.rank)
                buf.writeVarInt(p.faction)
                buf.writeVarInt(p.preset)
                // The fifth field is a one-byte boolean, which is why the fifth read is
                // readBoolean.
                buf.writeBoolean(p.vehicle)
                buf.writeVarInt(p.vehicleModel)
                buf.writeVarInt(p.tankModel)
                buf.writeVarInt(p.heliModel)
            },
            { buf ->
                ConfigureToolPayload(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()
                )
            }
        )
    }
}

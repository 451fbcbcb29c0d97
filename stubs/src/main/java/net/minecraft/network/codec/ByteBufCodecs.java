// Stand-in for the host (Minecraft): the stream codecs of plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, value) -> FriendlyByteBuf.writeUtf(buf, value, 32767), buf -> FriendlyByteBuf.readUtf(buf, 32767));
    /**
     * Reads the tag with no size cap, unlike Minecraft's codec, which limits how much NBT it
     * accepts.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
        if (FriendlyByteBuf.readNbt(buf) instanceof CompoundTag tag) return tag;
        throw new IllegalStateException("Expected a compound tag");
    });
}

// Stand-in for the host (Minecraft): the byte buffer that play-phase payloads are read from and written to.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Takes no RegistryAccess, which Minecraft's constructor requires.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}

// Stand-in for the host (Minecraft): a server level's chunks; every chunk of the flat world is loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunkAt(new net.minecraft.core.BlockPos(chunkX << 4, 0, chunkZ << 4));
    }
}

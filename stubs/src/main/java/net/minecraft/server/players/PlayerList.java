// Stand-in for the host (Minecraft): the players connected to the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The players in the server's levels. */
    public List<ServerPlayer> getPlayers() {
        return server.getPlayers();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : getPlayers()) if (player.getUUID().equals(id)) return player;
        return null;
    }
}

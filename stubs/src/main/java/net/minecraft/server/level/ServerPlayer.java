// Stand-in for the host (Minecraft): a player connected to the server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    /**
     * Takes a plain name where Minecraft's constructor takes a GameProfile and client information.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Text for this player, on the action bar or in chat; the host prints it. */
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        System.out.println("[" + (actionBar ? "action bar" : "chat") + " to " + getScoreboardName() + "] " + message.getString());
    }

    /** A chat line from the server to this player; the host prints it. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        System.out.println("[chat to " + getScoreboardName() + "] " + message.getString());
    }
}

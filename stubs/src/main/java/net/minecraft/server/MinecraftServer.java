// Stand-in for the host (Minecraft): the server: its levels, its teams and its tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList(this);
    private final Path serverDirectory;
    private int tickCount;

    /**
     * Makes only an overworld; Minecraft's server creates a level for every dimension.
     */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public int getTickCount() {
        return tickCount;
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : levels.values()) players.addAll(level.players());
        return players;
    }

    /** One server tick as the server runs it: ServerTickEvent.Pre, the levels, then ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickChildren();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** One server tick: every level ticks once. */
    public void tickChildren() {
        // Counted here; Minecraft raises tickCount in tickServer before calling tickChildren, so
        // in this stub tickChildren alone advances it.
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }
}

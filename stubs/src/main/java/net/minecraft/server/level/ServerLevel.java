// Stand-in for the host (Minecraft): the server's level: it ticks its entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(new net.minecraft.core.HolderLookup.Provider() {
    });

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** Chunks kept loaded whoever is near, as (x, z) packed as ChunkPos does. */
    private final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();

    /** Forces the chunk loaded or releases it; true when that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** The level's saved data. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // A fixed 1.5 whatever the place or time; Minecraft derives it from the difficulty, day
        // time, moon phase and the chunk's inhabited time.
        return new DifficultyInstance(1.5f);
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(UUID id) {
        return entities.get(id) instanceof net.minecraft.world.entity.player.Player player ? player : null;
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** The crack stage (0 to 9) each breaker has shown on the block it is breaking. */
    private final java.util.Map<Integer, java.util.Map.Entry<BlockPos, Integer>> breaking = new java.util.HashMap<>();

    /** Shows [breakerId] breaking [pos] at crack stage [progress]; a stage outside 0 to 9 clears it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        // Only recorded here; Minecraft also sends the stage to nearby players.
        if (progress < 0 || progress >= 10) breaking.remove(breakerId);
        else breaking.put(breakerId, java.util.Map.entry(pos.immutable(), progress));
    }

    /** Sends [count] particles around (x, y, z) to the players within 32 blocks; returns how many got them. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xOffset, double yOffset, double zOffset, double speed) {
        int sent = 0;
        // Only counts; no player receives particles, while Minecraft sends each player in range a
        // packet.
        for (ServerPlayer player : players()) if (player.distanceToSqr(x, y, z) <= 32.0 * 32.0) sent++;
        return sent;
    }

    /** One game tick: time passes and every entity present ticks once, a rider right after its vehicle. */
    public void tick() {
        // Ticks entities only; Minecraft's level tick also runs weather, block ticks, chunks and
        // block entities.
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.tick();
            tickPassengers(entity);
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger.isRemoved() || passenger.getVehicle() != vehicle) continue;
            passenger.rideTick();
            tickPassengers(passenger);
        }
    }
}

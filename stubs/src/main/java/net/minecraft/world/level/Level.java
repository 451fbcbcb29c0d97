// Stand-in for the host (Minecraft): a level: a flat world of blocks and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    /** The top of the flat ground: grass at this height, stone below, air above. */
    public static final int GROUND = 63;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /**
     * The stub seeds this with a fixed value, so runs repeat; Minecraft's level random is
     * unseeded.
     */
    protected final RandomSource random = RandomSource.create(42L);
    private final DamageSources damageSources = new DamageSources();
    private final GameRules gameRules = new GameRules();
    protected long gameTime;

    public boolean isClientSide() {
        return isClientSide;
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract Scoreboard getScoreboard();

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        if (pos.getY() < GROUND) return Blocks.STONE.defaultBlockState();
        return pos.getY() == GROUND ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Sets the block; on the server the old state's onRemove hook runs when it changes. A new kind of block drops the
     * old one's block entity, and one that keeps a block entity gets its own.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        boolean sameBlock = old.is(state.getBlock());
        // The stub ignores flags, so no neighbour updates, shape updates or client sync happen,
        // and it always returns true, where Minecraft returns false when the state did not change.
        placed.put(at, state);
        if (!isClientSide && !old.equals(state)) old.onRemove(this, at, state, false);
        if (sameBlock) return true;
        blockEntities.remove(at);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
            net.minecraft.world.level.block.entity.BlockEntity entity = block.newBlockEntity(at, state);
            if (entity != null) {
                blockEntities.put(at, entity);
                entity.setLevel(this);
                entity.onLoad();
            }
        }
        return true;
    }

    /** The block entity at [pos]; null when its block keeps none. */
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Breaks the block at [pos] into air; false when there was only air. The stand-in's blocks drop nothing. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** The first solid block on the segment, found in steps of a twentieth of a block. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length * 20));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            // The stub ignores block and fluid modes and lets only whole solid blocks stop the
            // ray, sampled in steps; Minecraft walks every block crossed and tests its shape and,
            // when asked, fluids, so thin blocks and corners clipped between samples behave
            // differently.
            if (getBlockState(pos).isSolid()) return new BlockHitResult(point, pos, false);
        }
        return BlockHitResult.miss(to, BlockPos.containing(to));
    }

    /** Adds the entity; false when it is already in a level or refused (a canceled EntityJoinLevelEvent). */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Lets go of a removed entity; EntityLeaveLevelEvent follows. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID()) != null) {
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** The nearest of [candidates] to (x, y, z) that [looker] may target under [conditions]. */
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(List<? extends T> candidates,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker,
            double x, double y, double z) {
        T nearest = null;
        double best = -1.0;
        for (T candidate : candidates) {
            if (!conditions.test(looker, candidate)) continue;
            double distance = candidate.distanceToSqr(x, y, z);
            if (best < 0 || distance < best) { best = distance; nearest = candidate; }
        }
        return nearest;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        // The stub always returns the empty access, so lookups find nothing; Minecraft's level
        // holds every loaded registry.
        return net.minecraft.core.RegistryAccess.EMPTY;
    }

    /** The boxes of the solid entities (boats and the like) overlapping [box], other than [entity] and what it rides with. */
    @Override
    public List<AABB> getEntityCollisions(Entity entity, AABB box) {
        List<AABB> found = new ArrayList<>();
        for (Entity other : entities.values()) {
            if (other == entity || !other.canBeCollidedWith() || !other.getBoundingBox().intersects(box)) continue;
            if (entity != null && other.getRootVehicle() == entity.getRootVehicle()) continue;
            found.add(other.getBoundingBox());
        }
        return found;
    }

    /** The flat world is loaded everywhere. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** The height of the first free block above the column's top block. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The stub ignores the heightmap type, so every solid block counts alike, leaves included,
        // and scans only 64 blocks either side of the ground, giving GROUND - 64 for an empty
        // column.
        int y = GROUND + 64;
        while (y > GROUND - 64 && !getBlockState(new BlockPos(x, y - 1, z)).isSolid()) y--;
        return y;
    }

    /** Sky light at [pos]: full by day and dim by night under open sky, none under cover; no block gives light. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (pos.getY() < getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())) return 0;
        return getGameTime() % 24000L < 12000L ? 15 : 4;
    }

    private boolean raining;
    private boolean thundering;

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** Sets the weather: thunder comes only with rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = raining && thundering;
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        // Every position is plains in this stub, unlike Minecraft, which reads the biome stored at
        // the position.
        return () -> net.minecraft.world.level.biome.Biome.PLAINS;
    }

    /** The fluid in the block at [pos]: water in a water block, none elsewhere. */
    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }
}

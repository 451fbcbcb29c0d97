// Stand-in for the host (Minecraft): a living entity with a mind: a target, navigation and spawning.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Unlike Minecraft's Mob, the server step never ticks sensing and runs both goal selectors fully
 * every tick, where the game does so only every other tick.
 */
public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected final net.minecraft.world.entity.ai.goal.GoalSelector goalSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();
    protected final net.minecraft.world.entity.ai.goal.GoalSelector targetSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = createNavigation(level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        // The game's mob attributes also include attack knockback.
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** This mob's own cost for each cell type, over the type's default. */
    private final java.util.Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus =
        new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);

    public float getPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type) {
        Float own = pathfindingMalus.get(type);
        return own != null ? own : type.getMalus();
    }

    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    private final net.minecraft.world.entity.ai.control.LookControl lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    private final net.minecraft.world.entity.ai.control.MoveControl moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);

    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() {
        return moveControl;
    }

    /** Turns to face [entity] at once; the turn limits are not modelled. */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        if (dx * dx + dz * dz > 1.0E-6) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public net.minecraft.world.entity.ai.sensing.Sensing getSensing() {
        return sensing;
    }

    public net.minecraft.world.entity.ai.control.LookControl getLookControl() {
        return lookControl;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /**
     * The game's finalizeSpawn also adds a random follow-range bonus and may make the mob
     * left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide) serverAiStep();
        super.aiStep();
    }

    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        // In the game customServerAiStep runs after navigation ticks, not before.
        customServerAiStep();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        persistenceRequired = compound.getBoolean("PersistenceRequired");
    }
}

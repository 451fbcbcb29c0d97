// Stand-in for the host (Minecraft): an entity with health, attributes and hands.
package net.minecraft.world.entity;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Unlike Minecraft's LivingEntity, damage here ignores armor and gives no invulnerability ticks,
 * and saving keeps only attribute base values, not their modifiers.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected net.minecraft.world.entity.ai.Brain<?> brain;
    protected boolean dead;
    public int deathTime;
    /** Where the head faces; it turns toward a look target and otherwise follows the body. */
    public float yHeadRot;
    /** How fast the legs swing, from the distance walked each tick. */
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    protected float xxa;
    protected float zza;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.getSupplier(type).createInstances();
        setHealth(getMaxHealth());
        brain = makeBrain();
    }

    /** What the brain is made from; a mob with a brain of its own overrides it. */
    protected net.minecraft.world.entity.ai.Brain.Provider<?> brainProvider() {
        return new net.minecraft.world.entity.ai.Brain.Provider<>();
    }

    /** Called from the constructor, before a subclass's own fields are set. */
    protected net.minecraft.world.entity.ai.Brain<?> makeBrain() {
        return brainProvider().makeBrain();
    }

    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        return brain;
    }

    /** The damage last taken, for 40 ticks after it. */
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    /**
     * The game gives living entities more attributes than these, such as gravity, scale and armor
     * toughness.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.STEP_HEIGHT)
            .add(Attributes.ARMOR)
            .add(Attributes.KNOCKBACK_RESISTANCE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH, 1.0f);
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getValue();
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH, Math.max(0.0f, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * NeoForge's heal posts a LivingHealEvent that may change or cancel the amount; this stub
     * posts none.
     */
    public void heal(float amount) {
        if (getHealth() > 0.0f) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0f;
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected float stepHeight() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6f : (float) step.getValue();
    }

    /** Takes the damage and dies at no health; false when it could not be hurt. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying() || isRemoved() || amount <= 0.0f) return false;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        hurtTime = 10;
        // NeoForge's damage hooks: Pre may change the damage, Post sees what was dealt.
        float damage = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, amount, damage));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** NeoForge posts LivingDeathEvent first; a canceled one keeps the entity from dying. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        // The game sets recentlyHit from a recent player hit and also drops loot tables and
        // equipment; here any remembered attacker counts and only custom loot drops.
        if (level() instanceof ServerLevel serverLevel) dropCustomDeathLoot(serverLevel, source, lastHurtByMob != null);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    /** Whether this entity may attack [target]; anything living may be attacked. */
    public boolean canAttack(LivingEntity target) {
        // The game also refuses spectators, invulnerable targets and players on peaceful
        // difficulty; here being alive is enough.
        return target.isAlive();
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        lastHurtByMob = attacker;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    /** Whether it stands in a climbable block, such as a ladder. */
    public boolean onClimbable() {
        return level().getBlockState(blockPosition()).getBlock().isClimbable();
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        // In the game a dying entity still runs aiStep, without input but still falling; here it
        // stops moving while it dies.
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !level().isClientSide) remove(RemovalReason.KILLED);
            return;
        }
        aiStep();
    }

    public void aiStep() {
        travel();
        pushEntities();
    }

    /** Living things that overlap push each other apart, as the game does; riders neither push nor are pushed. */
    protected void pushEntities() {
        if (isPassenger()) return;
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && !e.isPassenger())) {
            double dx = other.getX() - getX();
            double dz = other.getZ() - getZ();
            double distance = Math.max(Math.abs(dx), Math.abs(dz));
            if (distance < 0.01) {
                // Standing on the same spot: part along a direction set by their ids.
                double angle = (getUUID().hashCode() - other.getUUID().hashCode()) * 0.001;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                distance = 1.0;
            }
            double push = 0.05 / Math.sqrt(distance);
            setDeltaMovement(getDeltaMovement().add(-dx / distance * push, 0, -dz / distance * push));
        }
    }

    /** Walking: gravity, the ground's friction, and the move itself; a rider goes where its vehicle takes it. */
    protected void travel() {
        if (isPassenger()) return;
        Vec3 motion = getDeltaMovement();
        if (!noGravity && !onGround) motion = motion.add(0, -0.08, 0);
        move(motion);
        walkAnimation.update((float) Math.min(motion.horizontalDistance() * 4.0, 1.0), 0.4F);
        // The game takes ground friction from the block below, so ice slides further; this uses
        // the plain-block value everywhere, and xxa and zza are never read.
        double friction = onGround ? 0.546 : 0.91;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putFloat("Health", getHealth());
        CompoundTag bases = new CompoundTag();
        attributes.forEach((attribute, instance) -> bases.putDouble(attribute.value().getDescriptionId(), instance.getBaseValue()));
        compound.put("attributes", bases);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        CompoundTag bases = compound.getCompound("attributes");
        attributes.forEach((attribute, instance) -> {
            if (bases.contains(attribute.value().getDescriptionId())) instance.setBaseValue(bases.getDouble(attribute.value().getDescriptionId()));
        });
        if (compound.contains("Health")) setHealth(compound.getFloat("Health"));
    }
}

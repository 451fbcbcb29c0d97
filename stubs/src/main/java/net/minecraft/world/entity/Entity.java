// Stand-in for the host (Minecraft): a thing in a level that moves and ticks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity implements SyncedDataHolder {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public int tickCount;
    private RemovalReason removalReason;
    private boolean glowing;
    protected boolean onGround;
    protected boolean noGravity;
    protected final RandomSource random = RandomSource.create(UUID.randomUUID().getLeastSignificantBits());
    protected final SynchedEntityData entityData;
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    private static int nextId;
    private final int id = ++nextId;

    /** The entity's number in this session. */
    public int getId() {
        return id;
    }

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag compound);

    protected abstract void addAdditionalSaveData(CompoundTag compound);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** NeoForge's per-entity data, saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Its size in [pose]. */
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public Pose getPose() {
        return Pose.STANDING;
    }

    public AABB getBoundingBox() {
        return getDefaultDimensions(getPose()).makeBoundingBox(x, y, z);
    }

    public float getBbWidth() {
        return getDefaultDimensions(getPose()).width();
    }

    public float getBbHeight() {
        return getDefaultDimensions(getPose()).height();
    }

    public float getEyeHeight() {
        return getDefaultDimensions(getPose()).eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position().distanceToSqr(point);
    }

    public double distanceToSqr(double px, double py, double pz) {
        return distanceToSqr(new Vec3(px, py, pz));
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Whether other entities are stopped by it, as by a boat; most entities are not. */
    public boolean canBeCollidedWith() {
        return false;
    }

    private boolean crouching;
    private boolean sprinting;

    public boolean isCrouching() {
        return crouching;
    }

    public void setShiftKeyDown(boolean crouching) {
        this.crouching = crouching;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The glowing outline, seen by every player. */
    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean hasGlowingTag() {
        return glowing;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isInLiquid() {
        return false;
    }

    /** Water is a liquid; the flat world holds none. */
    public boolean isInWater() {
        // Always false in this stub; Minecraft reports the water contact found during the last
        // tick.
        return isInLiquid();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** The first rider, the one who drives; null with none aboard. */
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** Takes the damage; a plain entity takes none (false), living things and vehicles do. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** Whether a look or a shot can pick this entity out; every living part of the world can. */
    public boolean isPickable() {
        // Minecraft's base Entity answers false and only subclasses such as living entities answer
        // true; here every entity not removed is pickable.
        return !isRemoved();
    }

    /** The entity's name: the name of its type. */
    public net.minecraft.network.chat.Component getName() {
        // Only the type's text; Minecraft gives the custom name when one is set, else the type's
        // description.
        return net.minecraft.network.chat.Component.literal(String.valueOf(getType()));
    }

    /** Turns to face [target] from the given part of the body. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x;
        double dz = target.z - from.z;
        // Turns the yaw only, and not at all when the target lies within 0.001 blocks
        // horizontally; Minecraft also sets pitch and head yaw.
        if (dx * dx + dz * dz > 1.0E-6) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean startRiding(Entity mount) {
        // Refuses while already riding and has no check against mounting one's own rider;
        // Minecraft leaves the old vehicle first and rejects such loops.
        if (mount == this || vehicle != null || !mount.canAddPassenger(this)) return false;
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    /** Whether [passenger] finds room on this entity: one rider, unless the entity seats more. */
    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    /** Where [passenger] stands once he gets off: where this entity is, unless it says otherwise. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // At the vehicle's feet; Minecraft's base entity gives the top of its bounding box.
        return position();
    }

    /** Gets off the vehicle; a living rider steps to where it lets him off. */
    public void stopRiding() {
        if (vehicle == null) return;
        Entity left = vehicle;
        vehicle.passengers.remove(this);
        vehicle = null;
        if (this instanceof LivingEntity living) setPos(left.getDismountLocationForPassenger(living));
    }

    /** A rider's tick, after its vehicle's: it acts, and the vehicle carries it on its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    /** Puts [passenger] on its seat, inside this entity at its feet, standing as this entity stands. */
    protected void positionRider(Entity passenger) {
        // At the vehicle's feet; Minecraft raises the rider to the vehicle's passenger attachment
        // point and does not copy onGround.
        passenger.setPos(x, y, z);
        passenger.onGround = onGround;
    }

    /** NeoForge: called once the level holds the entity. */
    public void onAddedToLevel() {
    }

    /** NeoForge: called as the level lets the entity go. */
    public void onRemovedFromLevel() {
        stopRiding();
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        // Half a block above the feet, with no pickup delay set; Minecraft spawns it at the feet
        // and sets the default pickup delay.
        ItemEntity item = new ItemEntity(level, x, y + 0.5, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only counts ticks; Minecraft's base tick also handles water and lava contact, fire, air
        // and portals.
        tickCount++;
    }

    /** Moves by [motion], stopped by solid blocks; lands on the block below. */
    public void move(Vec3 motion) {
        double nx = x + motion.x;
        double nz = z + motion.z;
        if (blocked(nx, y, nz)) {
            // A blocked entity on the ground with step height 0.5 or more climbs a whole block (y
            // 64.3 becomes 65), which Minecraft's 0.6 step would not allow.
            if (!blocked(nx, y + 1, nz) && onGround && stepHeight() >= 0.5) {
                setPos(x, Math.floor(y) + 1, z);
            } else {
                nx = x;
                nz = z;
                deltaMovement = new Vec3(0, deltaMovement.y, 0);
            }
        }
        double ny = y + motion.y;
        BlockPos below = BlockPos.containing(nx, ny - 1.0E-3, nz);
        if (motion.y <= 0 && level.getBlockState(below).isSolid()) {
            ny = below.getY() + 1;
            onGround = true;
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        } else {
            onGround = false;
        }
        setPos(nx, ny, nz);
    }

    protected float stepHeight() {
        return 0.6f;
    }

    /** How high it steps up without jumping. */
    public float maxUpStep() {
        return stepHeight();
    }

    private boolean blocked(double px, double py, double pz) {
        return level.getBlockState(BlockPos.containing(px, py + 0.01, pz)).isSolid()
            || level.getBlockState(BlockPos.containing(px, py + 1.01, pz)).isSolid();
    }

    /**
     * Writes only these keys; Minecraft also saves motion, rotation, fall distance, fire, air and
     * ground state.
     */
    public CompoundTag saveWithoutId(CompoundTag compound) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        compound.put("Pos", pos);
        compound.putUUID("UUID", uuid);
        compound.putInt("TickCount", tickCount);
        if (persistentData != null) compound.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(compound);
        return compound;
    }

    public void load(CompoundTag compound) {
        ListTag pos = compound.getList("Pos", 6);
        if (pos.size() == 3) setPos(((DoubleTag) pos.get(0)).getAsDouble(), ((DoubleTag) pos.get(1)).getAsDouble(), ((DoubleTag) pos.get(2)).getAsDouble());
        if (compound.hasUUID("UUID")) uuid = compound.getUUID("UUID");
        tickCount = compound.getInt("TickCount");
        if (compound.contains("NeoForgeData")) persistentData = compound.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(compound);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + uuid.toString().substring(0, 8) + ", " + position() + "]";
    }
}

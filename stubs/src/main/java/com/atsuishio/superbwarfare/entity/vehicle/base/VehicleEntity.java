// Stand-in for the host (the weapons mod): the base of the weapons mod's vehicles: health, seats in
// order (seat 0 drives), a lock, a store of small-arms rounds and a turret that aims within its pitch limits.
// A vehicle with a mounted weapon (WeaponVehicleEntity) fires a round every FIRE_INTERVAL ticks where its gunner
// aims it, turned at random by his spread as a gun's round is (GunData.round), blaming him for what it hurts.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.item.gun.data.GunData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class VehicleEntity extends Entity {
    /** Ticks between two rounds of a mounted weapon. */
    public static final int FIRE_INTERVAL = 5;
    public static final float ROUND_DAMAGE = 5.0f;
    private final float maxHealth;
    private final int maxPassengers;
    private float health;
    private boolean locked;
    /** Small-arms rounds carried for the crew. */
    private int smallArmsAmmo;
    private int cooldown;
    /** How far the weapons tilt below and above level, in degrees. */
    protected float minPitch = -10.0f;
    protected float maxPitch = 60.0f;

    protected VehicleEntity(EntityType<?> type, Level level) {
        this(type, level, 100.0f, 1);
    }

    protected VehicleEntity(EntityType<?> type, Level level, float maxHealth, int maxPassengers) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.maxPassengers = maxPassengers;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(maxHealth, health));
    }

    /** Takes the damage; a vehicle with no health left is destroyed and removed. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || amount <= 0.0f) return false;
        setHealth(health - amount);
        if (health <= 0.0f) {
            for (Entity passenger : getPassengers()) passenger.stopRiding();
            remove(RemovalReason.KILLED);
        }
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < maxPassengers;
    }

    /** A rider gets off beside the hull, on its left, a block clear of it. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        double side = (getBbWidth() + passenger.getBbWidth()) / 2 + 1.0;
        double yaw = Math.toRadians(getYRot());
        return position().add(Math.cos(yaw) * side, 0, Math.sin(yaw) * side);
    }

    /** Fires the mounted weapon for [gunner] at [at]; false with none, or while it cycles between rounds. */
    public boolean fireTurret(LivingEntity gunner, Vec3 at, double spread) {
        Vec3 from = position().add(0, getBbHeight(), 0);
        Vec3 direction = at.subtract(from);
        if (!(this instanceof WeaponVehicleEntity) || cooldown > 0 || direction.lengthSqr() < 1.0E-12) return false;
        cooldown = FIRE_INTERVAL;
        GunData.round(gunner, this, from, direction, spread, ROUND_DAMAGE);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
    }

    public int getMaxPassengers() {
        return maxPassengers;
    }

    /** The rider of each seat in seat order, null for an empty seat. */
    public List<Entity> getOrderedPassengers() {
        List<Entity> seats = new ArrayList<>(getPassengers());
        while (seats.size() < maxPassengers) seats.add(null);
        return seats;
    }

    public int getSeatIndex(Entity rider) {
        return getOrderedPassengers().indexOf(rider);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getSmallArmsAmmo() {
        return smallArmsAmmo;
    }

    public void setSmallArmsAmmo(int rounds) {
        smallArmsAmmo = Math.max(0, rounds);
    }

    /** Takes up to [rounds] from the store; returns how many it gave. */
    public int takeSmallArmsAmmo(int rounds) {
        int taken = Math.max(0, Math.min(rounds, smallArmsAmmo));
        smallArmsAmmo -= taken;
        return taken;
    }

    /** Whether the weapon of [seat] can tilt to [target]. */
    public boolean canAim(int seat, Vec3 target) {
        if (seat < 0 || seat >= maxPassengers) return false;
        Vec3 from = position().add(0, getBbHeight(), 0);
        Vec3 to = target.subtract(from);
        double pitch = Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        return pitch >= minPitch && pitch <= maxPitch;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        if (compound.contains("Health")) health = compound.getFloat("Health");
        locked = compound.getBoolean("Locked");
        smallArmsAmmo = compound.getInt("SmallArmsAmmo");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putFloat("Health", health);
        compound.putBoolean("Locked", locked);
        compound.putInt("SmallArmsAmmo", smallArmsAmmo);
    }
}

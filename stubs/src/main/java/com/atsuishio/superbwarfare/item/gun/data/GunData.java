// Stand-in for the host (the weapons mod): the live state of one gun stack (rounds loaded, reserve),
// cached per stack and written into the stack's saved data by save(); a shot spends a round and strikes
// the first entity or block on a ray from the shooter's eye; an empty magazine is reloaded from the reserve.
package com.atsuishio.superbwarfare.item.gun.data;

import com.atsuishio.superbwarfare.item.gun.GunItem;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GunData {
    /** How far a round flies, in blocks. */
    public static final double RANGE = 256.0;
    /** The deviation of a round per unit of spread, in radians (a projectile's inaccuracy). */
    private static final double DEVIATION = 0.0075;
    private static final Map<ItemStack, GunData> LIVE = new WeakHashMap<>();
    /** The stand-in for each stack's saved data (ItemStack keeps no data of its own here). */
    private static final Map<ItemStack, CompoundTag> SAVED = new WeakHashMap<>();

    private final ItemStack stack;
    private int ammo;
    private int reserveAmmo;

    private GunData(ItemStack stack) {
        this.stack = stack;
        CompoundTag tag = SAVED.getOrDefault(stack, new CompoundTag());
        this.ammo = tag.getInt("Ammo");
        this.reserveAmmo = tag.getInt("ReserveAmmo");
    }

    public static GunData from(ItemStack stack) {
        return LIVE.computeIfAbsent(stack, GunData::new);
    }

    public int magazine() {
        return stack.getItem() instanceof GunItem gun ? gun.getMagazine() : 0;
    }

    public int ammo() {
        return ammo;
    }

    public void setAmmo(int ammo) {
        this.ammo = Math.max(0, ammo);
    }

    public int reserveAmmo() {
        return reserveAmmo;
    }

    /** Sets the reserve; an empty magazine is reloaded from it. */
    public void setReserveAmmo(int reserveAmmo) {
        this.reserveAmmo = Math.max(0, reserveAmmo);
        reloadIfEmpty();
    }

    public GunItem.Kind kind() {
        return stack.getItem() instanceof GunItem gun ? gun.getKind() : GunItem.Kind.SEMI_AUTOMATIC;
    }

    public float damage() {
        return stack.getItem() instanceof GunItem gun ? gun.getDamage() : 0.0f;
    }

    /**
     * Fires a round from [shooter]'s eye along [direction], turned at random by [spread]: it strikes
     * the first entity or block within RANGE and hurts the entity it strikes; the magazine it empties is
     * reloaded from the reserve. False with an empty magazine.
     */
    public boolean shoot(LivingEntity shooter, Vec3 direction, double spread) {
        if (ammo <= 0 || direction.lengthSqr() < 1.0E-12) return false;
        ammo--;
        reloadIfEmpty();
        round(shooter, shooter.getVehicle(), shooter.getEyePosition(), direction, spread, damage());
        return true;
    }

    /**
     * A round from [from] along [direction], turned at random by [spread]: it strikes the first entity
     * or block within RANGE, passing [shooter], the [vehicle] he rides and its riders, and hurts the
     * entity it strikes by [damage], blaming him.
     */
    public static void round(LivingEntity shooter, Entity vehicle, Vec3 from, Vec3 direction, double spread, float damage) {
        var random = shooter.getRandom();
        Vec3 heading = direction.normalize().add(
            random.nextGaussian() * DEVIATION * spread,
            random.nextGaussian() * DEVIATION * spread,
            random.nextGaussian() * DEVIATION * spread).normalize();
        Vec3 end = shooter.level().clip(new ClipContext(from, from.add(heading.scale(RANGE)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getLocation();
        Entity struck = null;
        double nearest = Double.MAX_VALUE;
        for (Entity entity : shooter.level().getEntities(shooter, new AABB(from, end).inflate(1.0),
                e -> e.isPickable() && e.isAlive() && (vehicle == null || e != vehicle && e.getVehicle() != vehicle))) {
            var hit = entity.getBoundingBox().inflate(0.3).clip(from, end);
            if (hit.isEmpty()) continue;
            double distance = from.distanceToSqr(hit.get());
            if (distance < nearest) {
                nearest = distance;
                struck = entity;
            }
        }
        if (struck != null) struck.hurt(new DamageSource("gunfire", shooter, shooter), damage);
    }

    /** Moves up to a magazine's worth of rounds from the reserve into an empty magazine. */
    private void reloadIfEmpty() {
        if (ammo > 0) return;
        int rounds = Math.min(magazine(), reserveAmmo);
        ammo = rounds;
        reserveAmmo -= rounds;
    }

    /** Writes the live state into the stack's saved data. */
    public void save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Ammo", ammo);
        tag.putInt("ReserveAmmo", reserveAmmo);
        SAVED.put(stack, tag);
    }

    /** The state last saved into the stack. */
    public static CompoundTag saved(ItemStack stack) {
        return SAVED.getOrDefault(stack, new CompoundTag()).copy();
    }
}

// Stand-in for the host (the weapons mod): a gunship, a helicopter with the pilot's seat (seat 0) and the door
// gunner's (seat 1), whose gun tilts from 80 degrees below level to 20 above. It flies as the transport does.
// Its door gun fires a round every FIRE_INTERVAL ticks where its gunner aims it, turned at random by his spread
// as a gun's round is; the round strikes the first entity or block in its way and hurts the entity, blaming him.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GunshipEntity extends TransportHelicopterEntity implements WeaponVehicleEntity {
    /** Ticks between two rounds of the door gun. */
    public static final int FIRE_INTERVAL = 5;
    public static final float ROUND_DAMAGE = 5.0f;
    public static final double RANGE = 256.0;
    /** The deviation of a round per unit of spread, in radians. */
    private static final double DEVIATION = 0.0075;
    private int cooldown;

    public GunshipEntity(EntityType<?> type, Level level) {
        super(type, level, 2);
        minPitch = -80.0f;
        maxPitch = 20.0f;
    }

    /** Fires the door gun for [gunner] at [at]; false while it cycles between rounds. */
    public boolean fireTurret(LivingEntity gunner, Vec3 at, double spread) {
        Vec3 from = position().add(0, getBbHeight(), 0);
        Vec3 direction = at.subtract(from);
        if (cooldown > 0 || direction.lengthSqr() < 1.0E-12) return false;
        cooldown = FIRE_INTERVAL;
        var random = getRandom();
        Vec3 heading = direction.normalize().add(
            random.nextGaussian() * DEVIATION * spread,
            random.nextGaussian() * DEVIATION * spread,
            random.nextGaussian() * DEVIATION * spread).normalize();
        Vec3 end = level().clip(new ClipContext(from, from.add(heading.scale(RANGE)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
        Entity struck = null;
        double nearest = Double.MAX_VALUE;
        for (Entity entity : level().getEntities(this, new AABB(from, end).inflate(1.0),
                e -> e.isPickable() && e.isAlive() && e.getVehicle() != this)) {
            var hit = entity.getBoundingBox().inflate(0.3).clip(from, end);
            if (hit.isEmpty()) continue;
            double distance = from.distanceToSqr(hit.get());
            if (distance < nearest) {
                nearest = distance;
                struck = entity;
            }
        }
        if (struck != null) struck.hurt(new DamageSource("gunfire", gunner, gunner), ROUND_DAMAGE);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
    }
}

// Stand-in for the host (the weapons mod): a tank, an armoured vehicle with a turret (the weapons tilt from
// 10 degrees below level to 30 above) and three seats: driver, gunner, commander. It goes where its driver
// steers it, at no more than its top speed, and falls to the ground; it carries small-arms rounds for its crew.
// Its armour stops any hit of less than ARMOUR damage, such as small-arms rounds; launchers and blasts go through.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TankEntity extends VehicleEntity implements WeaponVehicleEntity {
    /** Top speed, in blocks a tick. */
    public static final double MAX_SPEED = 0.25;
    private static final double GRAVITY = 0.08;
    private static final int SMALL_ARMS_ROUNDS = 300;
    public static final float ARMOUR = 20.0f;

    public TankEntity(EntityType<?> type, Level level) {
        super(type, level, 300.0f, 3);
        maxPitch = 30.0f;
        setSmallArmsAmmo(SMALL_ARMS_ROUNDS);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return amount >= ARMOUR && super.hurt(source, amount);
    }

    /** Moves the way the driver (seat 0) wants to go, turned to face it; with no driver it stands. */
    @Override
    public void tick() {
        super.tick();
        Entity driver = getFirstPassenger();
        Vec3 wanted = driver == null ? Vec3.ZERO : new Vec3(driver.getDeltaMovement().x, 0, driver.getDeltaMovement().z);
        if (wanted.length() > MAX_SPEED) wanted = wanted.normalize().scale(MAX_SPEED);
        if (wanted.lengthSqr() > 1.0E-6) setYRot((float) Math.toDegrees(Math.atan2(-wanted.x, wanted.z)));
        setDeltaMovement(wanted.x, onGround() ? 0 : getDeltaMovement().y - GRAVITY, wanted.z);
        move(getDeltaMovement());
    }
}

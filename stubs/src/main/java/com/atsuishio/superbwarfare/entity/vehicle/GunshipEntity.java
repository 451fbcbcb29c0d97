// Stand-in for the host (the weapons mod): a gunship, a helicopter with the pilot's seat (seat 0) and the door
// gunner's (seat 1), whose gun tilts from 80 degrees below level to 20 above. It flies as the transport does.
// Its door gun fires a round every FIRE_INTERVAL ticks where its gunner aims it, turned at random by his spread
// as a gun's round is (GunData.round), blaming him for what it hurts.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity;
import com.atsuishio.superbwarfare.item.gun.data.GunData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GunshipEntity extends TransportHelicopterEntity implements WeaponVehicleEntity {
    /** Ticks between two rounds of the door gun. */
    public static final int FIRE_INTERVAL = 5;
    public static final float ROUND_DAMAGE = 5.0f;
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
        GunData.round(gunner, this, from, direction, spread, ROUND_DAMAGE);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
    }
}

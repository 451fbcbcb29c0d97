// Stand-in for the host (the weapons mod): a mounted gun on the ground, one seat, its gunner's; the gun tilts
// from 10 degrees below level to 60 above and fires as every mounted weapon does (VehicleEntity.fireTurret).
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MountedGunEntity extends VehicleEntity implements WeaponVehicleEntity {
    public MountedGunEntity(EntityType<?> type, Level level) {
        super(type, level, 100.0f, 1);
    }
}

// Stand-in for the host (the weapons mod): a gunship, a helicopter with the pilot's seat (seat 0) and the door
// gunner's (seat 1), whose door gun tilts from 80 degrees below level to 20 above. It flies as the transport does.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GunshipEntity extends TransportHelicopterEntity implements WeaponVehicleEntity {
    public GunshipEntity(EntityType<?> type, Level level) {
        super(type, level, 2);
        minPitch = -80.0f;
        maxPitch = 20.0f;
    }
}

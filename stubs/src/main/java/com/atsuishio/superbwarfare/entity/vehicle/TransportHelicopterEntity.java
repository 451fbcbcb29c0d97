// Stand-in for the host (the weapons mod): a transport helicopter, unarmed, with the pilot's seat (seat 0) and
// four for passengers. It flies as its pilot steers it (the velocity set on it), hangs where it is when none
// is set, and stands on the ground it comes down on.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TransportHelicopterEntity extends VehicleEntity implements HelicopterEntity {
    public TransportHelicopterEntity(EntityType<?> type, Level level) {
        this(type, level, 5);
    }

    protected TransportHelicopterEntity(EntityType<?> type, Level level, int seats) {
        super(type, level, 150.0f, seats);
        setNoGravity(true);
    }

    @Override
    public void tick() {
        super.tick();
        move(getDeltaMovement());
    }
}

// Stand-in for the host (the weapons mod): a drone, flown from a monitor linked to it; its charge's blast blames
// the entity flying it.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DroneEntity extends VehicleEntity {
    public static final EntityType<DroneEntity> TYPE = EntityType.Builder.<DroneEntity>of(DroneEntity::new, net.minecraft.world.entity.MobCategory.MISC)
        .sized(0.5f, 0.3f).build("drone");

    /** The blast of a drone's charge: radius and damage at its centre. */
    public static final double BLAST_RADIUS = 4.0;
    public static final float BLAST_DAMAGE = 40.0f;

    /** The entity holding the monitor that flies the drone, if any. */
    private UUID controller;

    public DroneEntity(EntityType<?> type, Level level) {
        super(type, level, 10.0f, 0);
    }

    public UUID getController() {
        return controller;
    }

    public void setController(UUID controller) {
        this.controller = controller;
    }

    /** Flies as it is steered: the velocity set on it, no gravity. */
    @Override
    public void tick() {
        super.tick();
        setPos(position().add(getDeltaMovement()));
    }

    /** Sets off the charge: everything living within the blast is hurt, less with distance, blaming the
     *  controller, and the drone is gone. */
    public void detonate() {
        Entity causing = controller != null && level() instanceof ServerLevel server ? server.getEntity(controller) : null;
        com.atsuishio.superbwarfare.tools.CustomExplosion.blast(this, causing, BLAST_RADIUS, BLAST_DAMAGE);
    }
}

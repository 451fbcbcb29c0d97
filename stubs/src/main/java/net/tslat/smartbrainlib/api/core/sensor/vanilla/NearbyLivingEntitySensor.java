// Stand-in for the host (SmartBrainLib): remembers the living entities around the owner, nearest first.
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import java.util.Comparator;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.registry.SBLSensors;
import net.tslat.smartbrainlib.util.BrainUtils;

public class NearbyLivingEntitySensor<E extends LivingEntity> extends ExtendedSensor<E> {
    /** The search radius; null uses the owner's follow range. */
    private Double radius;

    public NearbyLivingEntitySensor<E> setRadius(double radius) {
        this.radius = radius;
        return this;
    }

    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        // Only the full list is written; SmartBrainLib's sensor also fills the nearest visible
        // living entities memory.
        return List.of(MemoryModuleType.NEAREST_LIVING_ENTITIES);
    }

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return SBLSensors.NEARBY_LIVING_ENTITY.get();
    }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        double range = radius != null ? radius : entity.getAttributeValue(Attributes.FOLLOW_RANGE);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(range),
            other -> other != entity && other.isAlive());
        near.sort(Comparator.comparingDouble(entity::distanceToSqr));
        BrainUtils.setMemory(entity, MemoryModuleType.NEAREST_LIVING_ENTITIES, near);
    }
}

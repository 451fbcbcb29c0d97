// Stand-in for the host (SmartBrainLib): an entity whose brain is built from its own sensors and behaviour groups.
package net.tslat.smartbrainlib.api;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public interface SmartBrainOwner<T extends LivingEntity & SmartBrainOwner<T>> {
    /** The sensors the brain ticks, each at its own rate. */
    List<? extends ExtendedSensor<? extends T>> getSensors();

    /** The behaviours that run whatever else the brain is doing. */
    default BrainActivityGroup<? extends T> getCoreTasks() {
        return BrainActivityGroup.empty();
    }

    /** Ticks the brain; the entity calls it from its server AI step. */
    @SuppressWarnings("unchecked")
    default void tickBrain(T entity) {
        ((Brain<T>) entity.getBrain()).tick((ServerLevel) entity.level(), entity);
    }
}

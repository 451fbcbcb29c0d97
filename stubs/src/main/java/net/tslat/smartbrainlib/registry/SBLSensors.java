// Stand-in for the host (SmartBrainLib): the sensor types SmartBrainLib registers for its own sensors.
package net.tslat.smartbrainlib.registry;

import java.util.function.Supplier;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor;

public final class SBLSensors {
    public static final Supplier<SensorType<NearbyLivingEntitySensor<?>>> NEARBY_LIVING_ENTITY = register(NearbyLivingEntitySensor::new);
    public static final Supplier<SensorType<HurtBySensor<?>>> HURT_BY = register(HurtBySensor::new);

    private SBLSensors() {
    }

    private static <T extends net.minecraft.world.entity.ai.sensing.Sensor<?>> Supplier<SensorType<T>> register(Supplier<T> factory) {
        // Only builds the type; SmartBrainLib also registers it in the game's sensor registry.
        SensorType<T> type = new SensorType<>(factory);
        return () -> type;
    }
}

// Stand-in for the host (Minecraft): a kind of brain sensor, which makes new sensors of its kind.
package net.minecraft.world.entity.ai.sensing;

public class SensorType<U extends Sensor<?>> {
    private final java.util.function.Supplier<U> factory;

    public SensorType(java.util.function.Supplier<U> factory) {
        this.factory = factory;
    }

    /** A new sensor of this type. */
    public U create() {
        return factory.get();
    }
}

// Stand-in for the host (Minecraft): a kind of brain sensor.
package net.minecraft.world.entity.ai.sensing;

public class SensorType<T> {
}

// Stand-in for the host (Minecraft): a brain's sense, which fills memories from the world at its scan rate.
package net.minecraft.world.entity.ai.sensing;

import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public abstract class Sensor<E extends LivingEntity> {
    private static final int DEFAULT_SCAN_RATE = 20;

    private final int scanRate;
    /**
     * Starts at zero, so the first tick senses; the game starts each sensor at a random offset.
     */
    private long timeToTick;

    public Sensor(int scanRate) {
        this.scanRate = scanRate;
    }

    public Sensor() {
        this(DEFAULT_SCAN_RATE);
    }

    /** Called on each brain tick; senses once every scan rate ticks. */
    public void tick(ServerLevel level, E entity) {
        if (--timeToTick <= 0L) {
            timeToTick = scanRate;
            doTick(level, entity);
        }
    }

    protected abstract void doTick(ServerLevel level, E entity);

    /** The memories this sensor writes, which the brain must hold. */
    public abstract Set<MemoryModuleType<?>> requires();
}

// Stand-in for the host (SmartBrainLib): a sensor with a settable scan rate, on the level's clock.
package net.tslat.smartbrainlib.api.core.sensor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.ai.sensing.SensorType;

public abstract class ExtendedSensor<E extends LivingEntity> extends Sensor<E> {
    protected Function<E, Integer> scanRate = entity -> 20;
    protected long nextTickTime = 0;

    /** Sets how many ticks pass between scans. */
    public ExtendedSensor<E> setScanRate(Function<E, Integer> function) {
        this.scanRate = function;
        return this;
    }

    /** Scans when its time has come, however often the brain ticks. */
    @Override
    public final void tick(ServerLevel level, E entity) {
        if (nextTickTime <= level.getGameTime()) {
            nextTickTime = level.getGameTime() + scanRate.apply(entity);
            doTick(level, entity);
        }
    }

    @Override
    protected void doTick(ServerLevel level, E entity) {
    }

    /** The memories this sensor writes. */
    public abstract List<MemoryModuleType<?>> memoriesUsed();

    public abstract SensorType<? extends ExtendedSensor<?>> type();

    @Override
    public final Set<MemoryModuleType<?>> requires() {
        return new HashSet<>(memoriesUsed());
    }
}

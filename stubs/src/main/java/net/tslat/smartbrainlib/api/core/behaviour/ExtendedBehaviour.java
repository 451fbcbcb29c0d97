// Stand-in for the host (SmartBrainLib): a brain behaviour: memory requirements, a run time, start, tick and stop.
package net.tslat.smartbrainlib.api.core.behaviour;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public abstract class ExtendedBehaviour<E extends LivingEntity> implements BehaviorControl<E> {
    private Behavior.Status status = Behavior.Status.STOPPED;
    private Function<E, Integer> runtimeProvider = entity -> 60;
    private long endTimestamp;

    /** Sets for how many ticks a start lets it run at most. */
    public ExtendedBehaviour<E> runFor(Function<E, Integer> timeProvider) {
        this.runtimeProvider = timeProvider;
        return this;
    }

    /** The memories it needs, and in what state, before it may start. */
    public abstract List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements();

    @Override
    public Behavior.Status getStatus() {
        return status;
    }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        // Checks only memories and checkExtraStartConditions; SmartBrainLib also honours the
        // behaviour's cooldown and its start and stop predicates.
        for (Pair<MemoryModuleType<?>, MemoryStatus> need : getMemoryRequirements()) {
            if (!entity.getBrain().checkMemory(need.getFirst(), need.getSecond())) return false;
        }
        if (!checkExtraStartConditions(level, entity)) return false;
        status = Behavior.Status.RUNNING;
        endTimestamp = gameTime + runtimeProvider.apply(entity);
        start(level, entity, gameTime);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (endTimestamp >= gameTime && shouldKeepRunning(entity)) tick(level, entity, gameTime);
        else doStop(level, entity, gameTime);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long gameTime) {
        // Sets no cooldown and runs no stop callback, unlike SmartBrainLib.
        status = Behavior.Status.STOPPED;
        stop(level, entity, gameTime);
    }

    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return true;
    }

    /** Whether it goes on running; by default it stops after the tick it started on. */
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    protected void start(ServerLevel level, E entity, long gameTime) {
        start(entity);
    }

    protected void start(E entity) {
    }

    protected void tick(ServerLevel level, E entity, long gameTime) {
        tick(entity);
    }

    protected void tick(E entity) {
    }

    protected void stop(ServerLevel level, E entity, long gameTime) {
        stop(entity);
    }

    protected void stop(E entity) {
    }
}

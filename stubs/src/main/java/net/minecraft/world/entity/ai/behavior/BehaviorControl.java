// Stand-in for the host (Minecraft): a behaviour as the brain drives it: started, ticked, stopped.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public interface BehaviorControl<E extends LivingEntity> {
    Behavior.Status getStatus();

    /** Starts the behaviour when its conditions hold; true when it started. */
    boolean tryStart(ServerLevel level, E entity, long gameTime);

    /** Ticks the running behaviour, or stops it when it should no longer run. */
    void tickOrStop(ServerLevel level, E entity, long gameTime);

    void doStop(ServerLevel level, E entity, long gameTime);
}

// Stand-in for the host (SmartBrainLib): shorthand for reading and writing an entity's brain memories.
package net.tslat.smartbrainlib.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class BrainUtils {
    private BrainUtils() {
    }

    /** The memory's value, or null when it holds none. */
    public static <T> T getMemory(LivingEntity entity, MemoryModuleType<T> memory) {
        return entity.getBrain().getMemory(memory).orElse(null);
    }

    /** Remembers [value]; null clears the memory. */
    public static <T> void setMemory(LivingEntity entity, MemoryModuleType<T> memory, T value) {
        entity.getBrain().setMemory(memory, value);
    }

    public static void clearMemory(LivingEntity entity, MemoryModuleType<?> memory) {
        entity.getBrain().eraseMemory(memory);
    }

    /** Sets (or with null clears) the attack target, both as the memory and on the mob itself. */
    public static void setTargetOfEntity(LivingEntity entity, LivingEntity target) {
        if (entity instanceof Mob mob) mob.setTarget(target);
        setMemory(entity, MemoryModuleType.ATTACK_TARGET, target);
    }
}

// Stand-in for the host (Minecraft): a mob's brain: its memories (some expiring), its sensors and its behaviours.
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.sensing.Sensor;

public class Brain<E extends LivingEntity> {
    /** A remembered value and the ticks it has left, or no expiry. */
    private static final class Memory {
        final Object value;
        long ttl;

        Memory(Object value, long ttl) {
            this.value = value;
            this.ttl = ttl;
        }
    }

    /** Registered memory types; a null entry means the memory holds nothing. */
    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();
    private final List<Sensor<? super E>> sensors;
    private final List<BehaviorControl<? super E>> behaviours;

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes, List<? extends Sensor<? super E>> sensors,
            List<? extends BehaviorControl<? super E>> behaviours) {
        memoryTypes.forEach(type -> memories.put(type, null));
        this.sensors = new ArrayList<>(sensors);
        this.sensors.forEach(sensor -> sensor.requires().forEach(type -> memories.putIfAbsent(type, null)));
        this.behaviours = new ArrayList<>(behaviours);
    }

    /** What a brain is made from; the entity hands one over in brainProvider. */
    public static class Provider<E extends LivingEntity> {
        public Provider() {
        }

        /** An empty brain; providers with sensors and behaviours make fuller ones. */
        public Brain<E> makeBrain() {
            // Builds an empty brain from nothing, unlike the game's Provider, which is made from
            // memory and sensor types and decodes saved memories into the brain.
            return new Brain<>(List.of(), List.of(), List.of());
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        if (!memories.containsKey(type)) throw new IllegalStateException("Unregistered memory fetched: " + type);
        Memory memory = memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.get(type) != null;
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        if (!memories.containsKey(type)) return false;
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> memories.get(type) != null;
            case VALUE_ABSENT -> memories.get(type) == null;
        };
    }

    /** Remembers [value] without expiry; null forgets. Memories the brain does not hold are ignored. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        setMemoryWithExpiry(type, value, Long.MAX_VALUE);
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ttl) {
        if (!memories.containsKey(type)) return;
        memories.put(type, value == null ? null : new Memory(value, ttl));
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        if (memories.containsKey(type)) memories.put(type, null);
    }

    /** One brain tick: memories age, sensors sense at their rates, behaviours start, run and stop. */
    public void tick(ServerLevel level, E entity) {
        memories.replaceAll((type, memory) -> memory == null || (memory.ttl != Long.MAX_VALUE && --memory.ttl <= 0) ? null : memory);
        for (Sensor<? super E> sensor : sensors) sensor.tick(level, entity);
        long now = level.getGameTime();
        // Tries to start every stopped behaviour on each tick, unlike the game, which starts only
        // the behaviours of the brain's active activities and has no activities or schedule here
        // at all.
        for (BehaviorControl<? super E> behaviour : behaviours) {
            if (behaviour.getStatus() == Behavior.Status.STOPPED) behaviour.tryStart(level, entity, now);
        }
        for (BehaviorControl<? super E> behaviour : behaviours) {
            if (behaviour.getStatus() == Behavior.Status.RUNNING) behaviour.tickOrStop(level, entity, now);
        }
    }
}

// Stand-in for the host (SmartBrainLib): makes an owner's brain from its sensors and core behaviours.
package net.tslat.smartbrainlib.api.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public class SmartBrainProvider<E extends LivingEntity & SmartBrainOwner<E>> extends Brain.Provider<E> {
    private final E owner;

    public SmartBrainProvider(E owner) {
        this.owner = owner;
    }

    /** Holds every memory its sensors write and its behaviours read. */
    @Override
    @SuppressWarnings("unchecked")
    public Brain<E> makeBrain() {
        List<ExtendedSensor<? super E>> sensors = new ArrayList<>();
        for (ExtendedSensor<? extends E> sensor : owner.getSensors()) sensors.add((ExtendedSensor<? super E>) sensor);
        List<BehaviorControl<? super E>> behaviours = new ArrayList<>();
        // Only the core tasks are read; SmartBrainLib's provider also gathers the idle, fight and
        // additional activity groups.
        for (BehaviorControl<?> behaviour : owner.getCoreTasks().getBehaviours()) behaviours.add((BehaviorControl<? super E>) behaviour);
        Set<MemoryModuleType<?>> memories = new LinkedHashSet<>();
        sensors.forEach(sensor -> memories.addAll(sensor.memoriesUsed()));
        behaviours.forEach(behaviour -> {
            if (behaviour instanceof ExtendedBehaviour<?> extended) extended.getMemoryRequirements().forEach(pair -> memories.add(pair.getFirst()));
        });
        return new Brain<>(memories, sensors, behaviours);
    }
}

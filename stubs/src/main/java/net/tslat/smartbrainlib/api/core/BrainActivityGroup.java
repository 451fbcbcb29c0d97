// Stand-in for the host (SmartBrainLib): the behaviours of one brain activity.
package net.tslat.smartbrainlib.api.core;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.tslat.smartbrainlib.api.SmartBrainOwner;

public class BrainActivityGroup<T extends LivingEntity & SmartBrainOwner<T>> {
    private final List<BehaviorControl<? super T>> behaviours;

    private BrainActivityGroup(List<BehaviorControl<? super T>> behaviours) {
        this.behaviours = behaviours;
    }

    public static <T extends LivingEntity & SmartBrainOwner<T>> BrainActivityGroup<T> empty() {
        return new BrainActivityGroup<T>(List.of());
    }

    /** The core activity: behaviours that always run. */
    @SafeVarargs
    public static <T extends LivingEntity & SmartBrainOwner<T>> BrainActivityGroup<T> coreTasks(BehaviorControl<? super T>... behaviours) {
        // Keeps only the behaviours; SmartBrainLib also ties the group to the core activity and a
        // start priority.
        return new BrainActivityGroup<T>(List.of(behaviours));
    }

    public List<BehaviorControl<? super T>> getBehaviours() {
        return behaviours;
    }
}

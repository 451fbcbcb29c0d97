// Stand-in for the host (SmartBrainLib): turns the mob toward its look target while it has one it can see.
package net.tslat.smartbrainlib.api.core.behaviour.custom.look;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.util.BrainUtils;

public class LookAtTarget<E extends Mob> extends ExtendedBehaviour<E> {
    public LookAtTarget() {
        runFor(entity -> 45 + entity.getRandom().nextInt(46));
    }

    @Override
    public List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() {
        return List.of(Pair.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        PositionTracker target = BrainUtils.getMemory(entity, MemoryModuleType.LOOK_TARGET);
        return target != null && target.isVisibleBy(entity);
    }

    @Override
    protected void tick(E entity) {
        PositionTracker target = BrainUtils.getMemory(entity, MemoryModuleType.LOOK_TARGET);
        if (target == null) return;
        Vec3 at = target.currentPosition();
        entity.getLookControl().setLookAt(at.x, at.y, at.z);
    }

    @Override
    protected void stop(E entity) {
        BrainUtils.clearMemory(entity, MemoryModuleType.LOOK_TARGET);
    }
}

// Stand-in for the host (SmartBrainLib): walks the mob to its walk target and forgets the target once there.
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.util.BrainUtils;

public class MoveToWalkTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    private Path path;
    private BlockPos lastTargetPos;
    private float speedModifier;

    public MoveToWalkTarget() {
        runFor(entity -> 150 + entity.getRandom().nextInt(100));
    }

    @Override
    public List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() {
        // Needs only the walk target; SmartBrainLib also requires an absent path memory and
        // records when the target cannot be reached.
        return List.of(Pair.of(MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    /** Starts when the target is not yet reached and a path to it is found. */
    @Override
    protected boolean checkExtraStartConditions(net.minecraft.server.level.ServerLevel level, E entity) {
        WalkTarget target = BrainUtils.getMemory(entity, MemoryModuleType.WALK_TARGET);
        if (reached(entity, target)) {
            BrainUtils.clearMemory(entity, MemoryModuleType.WALK_TARGET);
            return false;
        }
        lastTargetPos = target.getTarget().currentBlockPosition();
        speedModifier = target.getSpeedModifier();
        path = entity.getNavigation().createPath(lastTargetPos, 0);
        return path != null;
    }

    @Override
    protected void start(E entity) {
        entity.getNavigation().moveTo(path, speedModifier);
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        WalkTarget target = BrainUtils.getMemory(entity, MemoryModuleType.WALK_TARGET);
        return target != null && !reached(entity, target) && path != null && !entity.getNavigation().isDone();
    }

    /** A target that has moved gets a new path. */
    @Override
    protected void tick(E entity) {
        WalkTarget target = BrainUtils.getMemory(entity, MemoryModuleType.WALK_TARGET);
        BlockPos pos = target.getTarget().currentBlockPosition();
        if (pos.distSqr(lastTargetPos) > 4.0) {
            lastTargetPos = pos;
            path = entity.getNavigation().createPath(pos, 0);
            entity.getNavigation().moveTo(path, target.getSpeedModifier());
        }
    }

    @Override
    protected void stop(E entity) {
        WalkTarget target = BrainUtils.getMemory(entity, MemoryModuleType.WALK_TARGET);
        if (target != null && reached(entity, target)) BrainUtils.clearMemory(entity, MemoryModuleType.WALK_TARGET);
        if (path != null && entity.getNavigation().getPath() == path) entity.getNavigation().stop();
        path = null;
    }

    private static boolean reached(PathfinderMob entity, WalkTarget target) {
        BlockPos to = target.getTarget().currentBlockPosition();
        BlockPos at = entity.blockPosition();
        return Math.abs(to.getX() - at.getX()) + Math.abs(to.getY() - at.getY()) + Math.abs(to.getZ() - at.getZ()) <= target.getCloseEnoughDist();
    }
}

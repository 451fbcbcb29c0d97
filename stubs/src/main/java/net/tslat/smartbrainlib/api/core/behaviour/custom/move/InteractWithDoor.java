// Stand-in for the host (SmartBrainLib): opens the doors on the mob's path and shuts them once it is through.
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import com.mojang.datafixers.util.Pair;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class InteractWithDoor<E extends LivingEntity> extends ExtendedBehaviour<E> {
    /** Doors it opened and has yet to shut. */
    private final Set<BlockPos> doorsToClose = new HashSet<>();

    public InteractWithDoor() {
        runFor(entity -> Integer.MAX_VALUE);
    }

    @Override
    public List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() {
        // Requires no memories; SmartBrainLib's version needs a path memory and keeps the doors to
        // shut in a memory rather than a field.
        return List.of();
    }

    @Override
    protected boolean checkExtraStartConditions(net.minecraft.server.level.ServerLevel level, E entity) {
        return walking(entity) || !doorsToClose.isEmpty();
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return walking(entity) || !doorsToClose.isEmpty();
    }

    @Override
    protected void tick(E entity) {
        if (walking(entity)) {
            Path path = ((Mob) entity).getNavigation().getPath();
            int next = path.getNextNodeIndex();
            if (next > 0) open(entity, path.getNodePos(next - 1));
            open(entity, path.getNodePos(next));
            open(entity, path.getNodePos(next).above());
        }
        doorsToClose.removeIf(pos -> {
            if (pos.distSqr(entity.blockPosition()) <= 4.0) return false;
            BlockState state = entity.level().getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock door) door.setOpen(entity, entity.level(), state, pos, false);
            return true;
        });
    }

    private void open(E entity, BlockPos pos) {
        BlockState state = entity.level().getBlockState(pos);
        // Opens any door block, where the library only opens the doors mobs may open, such as
        // wooden ones.
        if (state.getBlock() instanceof DoorBlock door && !door.isOpen(state)) {
            door.setOpen(entity, entity.level(), state, pos, true);
            doorsToClose.add(pos);
        }
    }

    private static boolean walking(LivingEntity entity) {
        return entity instanceof Mob mob && mob.getNavigation().getPath() != null && !mob.getNavigation().isDone();
    }
}

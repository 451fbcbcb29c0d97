// Stand-in for the host (Minecraft): what one path search reads of the world, with the mob it plans for.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final Level level;
    private final Mob mob;

    public PathfindingContext(Level level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public Level level() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public BlockPos mobPosition() {
        return mob.blockPosition();
    }

    /** The cell's type from its blocks alone, whatever mob walks there. */
    public PathType getPathTypeFromState(int x, int y, int z) {
        // Each call reads the blocks afresh here, while Minecraft's context caches the type of
        // each cell on a server.
        return WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(x, y, z));
    }
}

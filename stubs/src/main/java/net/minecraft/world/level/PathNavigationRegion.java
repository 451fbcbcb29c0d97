// Stand-in for the host (Minecraft): the part of a level a path search may read.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements LevelReader {
    private final Level level;

    /**
     * The two positions are ignored, so any block of the level can be read, whereas Minecraft's
     * region caches only the chunks between them and reads air outside.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}

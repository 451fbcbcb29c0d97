// Stand-in for the host (Minecraft): read access to the blocks of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelReader extends CollisionGetter {
    BlockState getBlockState(BlockPos pos);
}

// Stand-in for the host (Minecraft): a block that keeps a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** The block entity of the block placed at [pos]; null for none. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}

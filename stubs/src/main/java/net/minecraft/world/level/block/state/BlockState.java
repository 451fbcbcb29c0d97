// Stand-in for the host (Minecraft): a block as it stands in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Whether it stops movement and rays. */
    public boolean isSolid() {
        return block.isSolid();
    }

    /** NeoForge's block hook: climbable blocks count as ladders. */
    public boolean isLadder(LevelReader level, BlockPos pos, LivingEntity entity) {
        return block.isClimbable();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}

// Stand-in for the host (Minecraft): what every kind of block does, and the properties a block is made with.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    public static class Properties {
        public static Properties of() {
            // Holds no settings, whereas Minecraft's Properties carries strength, sound, collision
            // and the rest.
            return new Properties();
        }
    }

    /** A player uses the block with his hand; a plain block does nothing and passes. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    /** The block at [pos] was changed to [newState] (broken, blown up or replaced); a plain block does nothing more. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }
}

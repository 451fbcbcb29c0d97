// Stand-in for the host (Minecraft): a door: solid while shut, passable while open.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public DoorBlock(String name) {
        super(name, true, false);
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    public boolean isOpen(BlockState state) {
        return state.getValue(OPEN);
    }

    /** Opens or shuts the door at [pos]. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // Sets only this block and plays no sound, whereas Minecraft's door has two halves, sets
        // both and plays a sound.
        if (state.is(this) && state.getValue(OPEN) != open) level.setBlock(pos, state.setValue(OPEN, open), 10);
    }
}

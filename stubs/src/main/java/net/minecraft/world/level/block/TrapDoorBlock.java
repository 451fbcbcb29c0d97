// Stand-in for the host (Minecraft): a trapdoor, a hatch in a floor: solid while shut, passable while open.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrapDoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public TrapDoorBlock(String name) {
        super(name, true, false);
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }
}

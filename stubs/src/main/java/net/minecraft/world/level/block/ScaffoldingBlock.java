// Stand-in for the host (Minecraft): scaffolding: climbable, passable, and as far from a support as DISTANCE says.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class ScaffoldingBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;

    public ScaffoldingBlock(String name) {
        super(name, false, true);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7));
    }
}

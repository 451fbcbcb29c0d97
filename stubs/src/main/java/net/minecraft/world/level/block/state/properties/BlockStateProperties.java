// Stand-in for the host (Minecraft): the block state properties blocks share.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final IntegerProperty STABILITY_DISTANCE = IntegerProperty.create("distance", 0, 7);

    private BlockStateProperties() {
    }
}

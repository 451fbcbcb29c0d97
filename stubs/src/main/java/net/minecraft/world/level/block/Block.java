// Stand-in for the host (Minecraft): a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {
    private final String name;
    private final boolean solid;
    private final boolean climbable;
    private BlockState defaultState;
    private final java.util.Set<net.minecraft.tags.TagKey<Block>> tags = new java.util.HashSet<>();

    public Block(String name, boolean solid, boolean climbable) {
        this.name = name;
        this.solid = solid;
        this.climbable = climbable;
        this.defaultState = new BlockState(this);
    }

    /** A mod's block, solid; it is named by its registry id. */
    public Block(Properties properties) {
        // Ignores properties, so the block is always solid and never climbable, whereas Minecraft
        // takes collision and other behaviour from the properties.
        this(null, true, false);
    }

    /** The block was placed at [pos] by [placer] from [stack]; a plain block does nothing more. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state, net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    /** Sets the state this block is placed in, with its properties' starting values. */
    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    /** Puts the block in the tags (as the game's tag data does) and returns it. */
    Block tagged(net.minecraft.tags.TagKey<Block>... tags) {
        this.tags.addAll(java.util.List.of(tags));
        return this;
    }

    /** Whether the tag data puts this block in [tag]. */
    public boolean isIn(net.minecraft.tags.TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isClimbable() {
        return climbable;
    }

    @Override
    public String toString() {
        return "Block{" + (name != null ? name : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this)) + "}";
    }
}

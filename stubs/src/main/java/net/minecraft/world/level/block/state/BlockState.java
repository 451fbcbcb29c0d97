// Stand-in for the host (Minecraft): a block as it stands in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;
    /** The values of its properties; a state never changes, setValue makes a new one. */
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, java.util.Map.of());
    }

    private BlockState(Block block, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    /** The same block with [property] set to [value]. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
        // Accepts any property with any value, whereas Minecraft throws when the block has no such
        // property or the value is not one of its possible values.
        java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> changed = new java.util.HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, java.util.Map.copyOf(changed));
    }

    /** Whether the block is in [tag]. */
    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** The fluid in this block: water in a water block, none elsewhere. */
    public net.minecraft.world.level.material.FluidState getFluidState() {
        // Water comes only from the water block, whereas Minecraft also gives water in a
        // waterlogged block.
        return (block == net.minecraft.world.level.block.Blocks.WATER
            ? net.minecraft.world.level.material.Fluid.WATER
            : net.minecraft.world.level.material.Fluid.EMPTY).defaultFluidState();
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Whether it stops movement and rays; an open door or trapdoor does not. */
    public boolean isSolid() {
        return block.isSolid() && !(values.get(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN) == Boolean.TRUE);
    }

    /** The shape that stops movement: the whole cell for a solid block, nothing otherwise. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // The shape is either the whole cell or nothing, whereas Minecraft's shapes can be
        // partial, as for slabs, doors and ladders.
        return isSolid() ? net.minecraft.world.phys.shapes.VoxelShape.block() : net.minecraft.world.phys.shapes.VoxelShape.empty();
    }

    /** Whether its [face] is a full face things can stand or hang on: every face of a solid block is. */
    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return isSolid();
    }

    /** A player uses this block with his hand, as [hitResult] hit it. */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hitResult) {
        return block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    /** This block, at [pos], was changed to [newState]. */
    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        block.onRemove(this, level, pos, newState, movedByPiston);
    }

    /** NeoForge's block hook: climbable blocks count as ladders. */
    public boolean isLadder(LevelReader level, BlockPos pos, LivingEntity entity) {
        // Reads the block's climbable flag, whereas NeoForge's default checks the CLIMBABLE tag;
        // for the blocks in Blocks the two agree.
        return block.isClimbable();
    }

    @Override
    public boolean equals(Object other) {
        // States are compared by value, because setValue makes a new one each time, whereas
        // Minecraft keeps one shared object per combination of values.
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.toString() : block + "" + values;
    }
}

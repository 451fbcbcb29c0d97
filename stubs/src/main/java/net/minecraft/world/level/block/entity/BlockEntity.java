// Stand-in for the host (Minecraft): the data a block keeps, saved with the level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    /** The level it stands in, once it is set there. */
    protected net.minecraft.world.level.Level level;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    public void setLevel(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** Marks its data changed, to be saved with its chunk; the stand-in's level saves no chunks. */
    public void setChanged() {
    }

    /** NeoForge's hook: the block entity was added to its level, placed or loaded. */
    public void onLoad() {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Writes only saveAdditional's data, whereas Minecraft also writes the block entity's data
        // components here.
        saveAdditional(tag, registries);
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads only through loadAdditional, whereas Minecraft also reads the data components
        // back.
        loadAdditional(tag, registries);
    }
}

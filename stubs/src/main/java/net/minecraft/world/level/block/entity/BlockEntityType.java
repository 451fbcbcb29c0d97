// Stand-in for the host (Minecraft): a kind of block entity. The stand-in's level makes block entities through
// their block (EntityBlock), so the kind only names them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private Builder() {
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Drops factory and validBlocks, so the type can neither create block entities nor
            // check their block, unlike Minecraft's.
            return new Builder<>();
        }

        /** The kind; [dataType] is the data fixer's type of its data, null for none. */
        public BlockEntityType<T> build(com.mojang.datafixers.types.Type<?> dataType) {
            return new BlockEntityType<>();
        }
    }
}

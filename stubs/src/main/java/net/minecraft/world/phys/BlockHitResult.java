// Stand-in for the host (Minecraft): a ray that hit a block, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;
    private final net.minecraft.core.Direction direction;

    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) {
        this(location, net.minecraft.core.Direction.UP, blockPos, miss, false);
    }

    /** A hit on [blockPos]'s [direction] face. */
    public BlockHitResult(Vec3 location, net.minecraft.core.Direction direction, BlockPos blockPos, boolean inside) {
        this(location, direction, blockPos, false, inside);
    }

    /**
     * The inside flag is dropped here, while Minecraft keeps it for isInside.
     */
    private BlockHitResult(Vec3 location, net.minecraft.core.Direction direction, BlockPos blockPos, boolean miss, boolean inside) {
        super(location);
        this.blockPos = blockPos;
        this.miss = miss;
        this.direction = direction;
    }

    /** The face hit. */
    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    public static BlockHitResult miss(Vec3 location, BlockPos pos) {
        // The face is always UP here, while Minecraft's miss takes the face as an argument.
        return new BlockHitResult(location, pos, true);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}

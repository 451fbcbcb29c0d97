// Stand-in for the host (Minecraft): walks the block shapes a box collides with, handing each to a result function.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private final Iterator<T> results;

    /** [onlySuffocatingBlocks] keeps to blocks that suffocate; here every colliding block is solid and does. */
    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
            BiFunction<BlockPos, VoxelShape, T> resultProvider) {
        List<T> found = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The stub ignores entity and onlySuffocatingBlocks, tests only the shape's
                    // bounding box and collects every hit up front; Minecraft tests the exact
                    // shape for that entity, lazily.
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    if (box.intersects(x + shape.min(Direction.Axis.X), y + shape.min(Direction.Axis.Y), z + shape.min(Direction.Axis.Z),
                            x + shape.max(Direction.Axis.X), y + shape.max(Direction.Axis.Y), z + shape.max(Direction.Axis.Z))) {
                        found.add(resultProvider.apply(pos, shape));
                    }
                }
            }
        }
        results = found.iterator();
    }

    @Override
    public boolean hasNext() {
        return results.hasNext();
    }

    @Override
    public T next() {
        return results.next();
    }
}

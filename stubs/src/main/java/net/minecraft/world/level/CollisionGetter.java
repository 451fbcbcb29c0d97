// Stand-in for the host (Minecraft): a world that answers whether a box is free of blocks and solid entities.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    /** The boxes of entities [entity] cannot pass through that overlap [box]. */
    default List<AABB> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        return !new BlockCollisions<>(this, entity, box, false, (pos, shape) -> true).hasNext();
    }

    default boolean noCollision(Entity entity, AABB box) {
        // The stub has no world-border check, unlike Minecraft's noCollision.
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }
}

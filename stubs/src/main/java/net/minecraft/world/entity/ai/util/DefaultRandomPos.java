// Stand-in for the host (Minecraft): random standing spots around a mob, for wandering and fleeing.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private static final int TRIES = 10;

    /**
     * A random spot up to [horizontal] blocks away on the side away from [from], at most [vertical]
     * blocks above or below the mob, standing on the ground; null when none of the tries finds one.
     */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = new Vec3(mob.getX() - from.x, 0, mob.getZ() - from.z);
        for (int i = 0; i < TRIES; i++) {
            double dx = (mob.getRandom().nextDouble() * 2 - 1) * horizontal;
            double dz = (mob.getRandom().nextDouble() * 2 - 1) * horizontal;
            if (dx * away.x + dz * away.z < 0) {
                dx = -dx;
                dz = -dz;
            }
            int x = (int) Math.floor(mob.getX() + dx);
            int z = (int) Math.floor(mob.getZ() + dz);
            // The stub takes any column top and skips Minecraft's checks of path cost, stable
            // footing and the mob's home restriction.
            int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - mob.getY()) <= vertical) return new Vec3(x + 0.5, y, z + 0.5);
        }
        return null;
    }
}

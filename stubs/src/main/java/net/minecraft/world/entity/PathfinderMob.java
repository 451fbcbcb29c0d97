// Stand-in for the host (Minecraft): a mob that finds its own way.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Adds nothing to Mob, unlike the game's class, which adds walk-target scoring such as
 * getWalkTargetValue.
 */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}

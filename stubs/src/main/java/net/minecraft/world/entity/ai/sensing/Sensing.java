// Stand-in for the host (Minecraft): what a mob can see: a block ray from its eyes to the other's eyes.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != mob.level()) return false;
        // Casts at any distance; the game gives up beyond 128 blocks and caches results per tick.
        ClipContext ray = new ClipContext(mob.getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob);
        return mob.level().clip(ray).getType() == HitResult.Type.MISS;
    }
}

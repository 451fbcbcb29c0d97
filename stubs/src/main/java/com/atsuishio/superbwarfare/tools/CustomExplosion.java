// Stand-in for the host (the weapons mod): a blast that hurts every living thing within its radius, less with distance.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class CustomExplosion {
    private CustomExplosion() {
    }

    /** Blasts at [source]'s position, blaming [causing], and takes [source] out of the level. */
    public static void blast(Entity source, Entity causing, double radius, float damage) {
        AABB area = new AABB(source.position(), source.position()).inflate(radius);
        for (LivingEntity hit : source.level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            double distance = hit.position().distanceTo(source.position());
            if (distance <= radius) hit.hurt(source.level().damageSources().explosion(source, causing), (float) (damage * (1.0 - distance / radius)));
        }
        source.discard();
    }
}

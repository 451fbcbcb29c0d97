// Stand-in for the host (the weapons mod): a blast that hurts every living thing and vehicle within its radius, less
// with distance.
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
        for (Entity hit : source.level().getEntities(source, area,
                e -> e.isAlive() && (e instanceof LivingEntity || e instanceof com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity))) {
            double distance = hit.position().distanceTo(source.position());
            if (distance <= radius) hit.hurt(source.level().damageSources().explosion(source, causing), (float) (damage * (1.0 - distance / radius)));
        }
        source.discard();
    }
}

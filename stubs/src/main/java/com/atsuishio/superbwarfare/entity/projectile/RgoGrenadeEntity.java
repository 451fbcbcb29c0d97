// Stand-in for the host (the weapons mod): the weapons mod's impact grenade.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.config.server.ExplosionConfig;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class RgoGrenadeEntity extends ThrownGrenadeEntity {
    /**
     * The factory throws in this stub; the weapons mod's registered type builds the impact grenade
     * from type and level, as loading and client spawning need.
     */
    public static final EntityType<RgoGrenadeEntity> TYPE = EntityType.Builder.<RgoGrenadeEntity>of(
        (type, level) -> {
            throw new UnsupportedOperationException("Grenades are thrown");
        }, MobCategory.MISC).sized(0.25f, 0.25f).build("rgo_grenade");

    public RgoGrenadeEntity(LivingEntity thrower, Level level) {
        super(TYPE, thrower, level, false);
    }

    @Override
    protected boolean landed() {
        goOff();
        return true;
    }

    @Override
    protected boolean fuseOut() {
        return tickCount >= 100;
    }

    @Override
    protected void goOff() {
        explode(ExplosionConfig.RGO_GRENADE_EXPLOSION_RADIUS.get(), ExplosionConfig.RGO_GRENADE_EXPLOSION_DAMAGE.get());
    }
}

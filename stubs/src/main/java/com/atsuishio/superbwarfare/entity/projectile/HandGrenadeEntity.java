// Stand-in for the host (the weapons mod): the weapons mod's timed hand grenade.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.config.server.ExplosionConfig;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class HandGrenadeEntity extends ThrownGrenadeEntity {
    /**
     * This stub's factory throws, so the type cannot rebuild a grenade from a save or for a
     * client; the weapons mod's registered grenade types build one from type and level.
     */
    public static final EntityType<HandGrenadeEntity> TYPE = EntityType.Builder.<HandGrenadeEntity>of(
        (type, level) -> {
            throw new UnsupportedOperationException("Grenades are thrown");
        }, MobCategory.MISC).sized(0.25f, 0.25f).build("hand_grenade");

    public HandGrenadeEntity(LivingEntity thrower, Level level) {
        super(TYPE, thrower, level, true);
    }

    @Override
    protected boolean fuseOut() {
        return tickCount >= 100;
    }

    @Override
    protected void goOff() {
        explode(ExplosionConfig.M67_GRENADE_EXPLOSION_RADIUS.get(), ExplosionConfig.M67_GRENADE_EXPLOSION_DAMAGE.get());
    }
}

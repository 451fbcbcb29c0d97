// Stand-in for the host (the weapons mod): the weapons mod's smoke grenade: it pours smoke once its fuse burns down, then burns out.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class M18SmokeGrenadeEntity extends ThrownGrenadeEntity {
    /**
     * As with the other grenades, the factory here throws where the weapons mod's registered type
     * builds a smoke grenade from type and level.
     */
    public static final EntityType<M18SmokeGrenadeEntity> TYPE = EntityType.Builder.<M18SmokeGrenadeEntity>of(
        (type, level) -> {
            throw new UnsupportedOperationException("Grenades are thrown");
        }, MobCategory.MISC).sized(0.25f, 0.25f).build("m18_smoke_grenade");

    /** How long the smoke pours, in ticks. */
    public static final int SMOKE_TICKS = 400;
    private final int fuse;

    public M18SmokeGrenadeEntity(LivingEntity thrower, Level level, int fuse) {
        super(TYPE, thrower, level, true);
        this.fuse = fuse;
    }

    @Override
    protected boolean fuseOut() {
        return tickCount >= fuse + SMOKE_TICKS;
    }

    @Override
    protected void goOff() {
        discard();
    }
}

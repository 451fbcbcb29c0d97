// Stand-in for the host (the weapons mod): a thrown grenade, a projectile owned by its thrower, that flies,
// lands and goes off.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrownGrenadeEntity extends Projectile {
    private final boolean drag;

    protected ThrownGrenadeEntity(EntityType<? extends ThrownGrenadeEntity> type, LivingEntity thrower, Level level, boolean drag) {
        super(type, level);
        setOwner(thrower);
        this.drag = drag;
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
    }

    /** Flies as the weapons mod's grenades do: drag with gravity before the move, or gravity after it. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        Vec3 motion = getDeltaMovement();
        if (drag) motion = motion.add(0, -0.05, 0).scale(0.98);
        if (!onGround) {
            Vec3 next = position().add(motion);
            if (level().getBlockState(BlockPos.containing(next)).isSolid()) {
                onGround = true;
                motion = Vec3.ZERO;
                if (landed()) return;
            } else {
                setPos(next);
            }
        }
        setDeltaMovement(drag ? motion : motion.add(0, -0.05, 0));
        if (fuseOut()) goOff();
    }

    /** Called on landing; true when the grenade went off there. */
    protected boolean landed() {
        return false;
    }

    protected abstract boolean fuseOut();

    protected abstract void goOff();

    /** Hurts every living thing within [radius], less with distance, blaming its thrower, and is gone. */
    protected void explode(double radius, float damage) {
        com.atsuishio.superbwarfare.tools.CustomExplosion.blast(this, getOwner(), radius, damage);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}

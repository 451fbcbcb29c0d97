// Stand-in for the host (the weapons mod): a shell fired by a mortar, a projectile owned by what fired it; it
// flies under gravity and bursts where it strikes a block or an entity (once clear of the tube), hurting what
// stands near, less with distance, and blaming its owner.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MortarShellEntity extends Projectile {
    public static final EntityType<MortarShellEntity> TYPE = EntityType.Builder.<MortarShellEntity>of(
        MortarShellEntity::new, MobCategory.MISC).sized(0.5f, 0.5f).build("mortar_shell");
    /** Fall per tick squared. */
    public static final double GRAVITY = 0.05;
    /** A shell that strikes nothing in this long is gone. */
    private static final int MAX_FLIGHT_TICKS = 600;
    private static final double BLAST_RADIUS = 8.0;
    private static final float BLAST_DAMAGE = 40.0f;

    public MortarShellEntity(EntityType<? extends MortarShellEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        Vec3 from = position();
        Vec3 next = from.add(getDeltaMovement());
        var hit = level().clip(new net.minecraft.world.level.ClipContext(from, next,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        // The fuze arms once the shell is clear of the tube: on its first tick it strikes no entity.
        boolean struck = hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS || tickCount > 1 &&
            !level().getEntities(this, new AABB(from, next).inflate(0.25), e -> e instanceof LivingEntity && e.isAlive()).isEmpty();
        setPos(hit.getLocation());
        if (struck || tickCount > MAX_FLIGHT_TICKS) {
            burst();
            return;
        }
        setDeltaMovement(getDeltaMovement().add(0, -GRAVITY, 0));
    }

    private void burst() {
        com.atsuishio.superbwarfare.tools.CustomExplosion.blast(this, getOwner(), BLAST_RADIUS, BLAST_DAMAGE);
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

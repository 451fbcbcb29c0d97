// Stand-in for the host (Minecraft): a mob's walk to a target.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean moveTo(net.minecraft.world.entity.Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public void stop() {
        target = null;
    }

    public boolean isDone() {
        return target == null;
    }

    public boolean isInProgress() {
        return target != null;
    }

    public Vec3 getTargetPos() {
        return target;
    }

    /** Walks straight for the target on the ground, and stops within half a block of it. */
    public void tick() {
        if (target == null) return;
        Vec3 to = new Vec3(target.x - mob.getX(), 0, target.z - mob.getZ());
        if (to.horizontalDistance() < 0.5) {
            stop();
            return;
        }
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * 0.5;
        Vec3 step = to.normalize().scale(Math.min(speed, to.horizontalDistance()));
        mob.setDeltaMovement(step.x, mob.getDeltaMovement().y, step.z);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
    }
}

// Stand-in for the host (Minecraft): turns a mob's head and body toward a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    /** Whether a look was asked for since the last tick. */
    private boolean looking;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(double x, double y, double z) {
        double dx = x - mob.getX();
        double dz = z - mob.getZ();
        if (dx * dx + dz * dz < 1.0E-6) return;
        // Snaps body and head at once; the game turns only the head, a few degrees per tick.
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.yHeadRot = mob.getYRot();
        looking = true;
    }

    /** With no look asked for this tick, the head turns back to where the body faces. */
    public void tick() {
        if (!looking) mob.yHeadRot = mob.getYRot();
        looking = false;
    }
}

// Stand-in for the host (Minecraft): steers a mob straight at a wanted position, with no path.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    /** One step toward the wanted position; arriving within a tenth of a block ends the move. */
    public void tick() {
        if (!hasWanted) return;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.1) {
            hasWanted = false;
            return;
        }
        // Sets velocity directly and turns at once, unlike the game, which sets the mob's forward
        // speed and turns at most 90 degrees a tick.
        double speed = Math.min(distance, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * 0.5);
        double up = wantedY > mob.getY() + 0.5 && mob.onGround() ? 0.42 : mob.getDeltaMovement().y;
        mob.setDeltaMovement(dx / distance * speed, up, dz / distance * speed);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}

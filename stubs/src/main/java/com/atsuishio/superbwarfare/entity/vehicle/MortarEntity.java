// Stand-in for the host (the weapons mod): a mortar tube; it is laid on a point (turned and raised for the
// high arc there), loaded with one shell and fires it, the shell (owned by the tube) flying to the point it was laid on.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MortarEntity extends VehicleEntity {
    /** Ticks the firing takes once a shell is loaded. */
    public static final int FIRE_TICKS = 20;
    /** The shell's speed leaving the tube, in blocks a tick. */
    public static final double SHELL_SPEED = 3.0;
    /** The tube's elevation limits, in degrees above level. */
    public static final double MIN_ELEVATION = 20.0;
    public static final double MAX_ELEVATION = 88.0;

    private boolean loaded;
    private int fireTime;
    /** The player whose artillery indicator aims the tube, if any. */
    private UUID linkedPlayer;
    /** The velocity a shell leaves with, for the point the tube is laid on. */
    private Vec3 laid = new Vec3(0, SHELL_SPEED, 0);

    public MortarEntity(EntityType<?> type, Level level) {
        super(type, level, 50.0f, 1);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFiring() {
        return fireTime > 0;
    }

    /** Drops a shell down the tube; it fires after FIRE_TICKS. */
    public void loadShell() {
        if (loaded || isFiring()) return;
        loaded = true;
        fireTime = FIRE_TICKS;
    }

    /** Where a shell leaves the tube. */
    public Vec3 muzzle() {
        return position().add(0, getBbHeight(), 0);
    }

    /**
     * Turns and raises the tube so that its shells fall on [target] on the high arc; false, leaving the
     * tube as it was, when [target] lies beyond its reach or outside its elevation limits.
     */
    public boolean aimAt(Vec3 target) {
        Vec3 to = target.subtract(muzzle());
        double d = Math.sqrt(to.x * to.x + to.z * to.z);
        double g = MortarShellEntity.GRAVITY;
        double v2 = SHELL_SPEED * SHELL_SPEED;
        double root = v2 * v2 - g * (g * d * d + 2 * to.y * v2);
        if (d < 1.0E-6 || root < 0) return false;
        double elevation = Math.atan((v2 + Math.sqrt(root)) / (g * d));
        double degrees = Math.toDegrees(elevation);
        if (degrees < MIN_ELEVATION || degrees > MAX_ELEVATION) return false;
        setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        setXRot((float) -degrees);
        double horizontal = SHELL_SPEED * Math.cos(elevation);
        // A shell moves before gravity acts on it each tick; half a tick's fall less keeps it on the arc.
        laid = new Vec3(to.x / d * horizontal, SHELL_SPEED * Math.sin(elevation) - g / 2, to.z / d * horizontal);
        return true;
    }

    public UUID getLinkedPlayer() {
        return linkedPlayer;
    }

    public void setLinkedPlayer(UUID player) {
        linkedPlayer = player;
    }

    @Override
    public void tick() {
        super.tick();
        if (fireTime > 0 && --fireTime == 0) {
            loaded = false;
            if (level().isClientSide) return;
            MortarShellEntity shell = new MortarShellEntity(MortarShellEntity.TYPE, level());
            shell.setOwner(this);
            shell.setPos(muzzle());
            shell.setDeltaMovement(laid);
            level().addFreshEntity(shell);
        }
    }
}

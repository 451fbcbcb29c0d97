// Stand-in for the host (Minecraft): a mob's walk to a target: plans a path with its PathFinder and follows it node by node.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int MAX_VISITED_NODES = 768;
    private static final int STUCK_CHECK_TICKS = 100;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private BlockPos targetPos;
    private int reachRange;
    private boolean isStuck;
    private int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(MAX_VISITED_NODES);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    /** A path to the nearest of [targets], ending within [accuracy] blocks, or as near as it gets. */
    public Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty()) return null;
        BlockPos from = mob.blockPosition();
        float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        Path found = pathFinder.findPath(new PathNavigationRegion(level, from, from), mob, targets, range, accuracy, 1.0F);
        if (found != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
        }
        return found;
    }

    public Path createPath(BlockPos target, int accuracy) {
        return createPath(Set.of(target), accuracy);
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return moveTo(createPath(x, y, z, 1), speedModifier);
    }

    public boolean moveTo(net.minecraft.world.entity.Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    /** Follows [path]; false when there is none or it is already walked. */
    public boolean moveTo(Path path, double speedModifier) {
        if (path == null || path.isDone() || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speedModifier;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
        return true;
    }

    public Path getPath() {
        return path;
    }

    public void stop() {
        path = null;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public boolean isStuck() {
        return isStuck;
    }

    public Vec3 getTargetPos() {
        return path == null || path.isDone() ? null : path.getNextEntityPos(mob);
    }

    /** Walks toward the next node, passing it within half a block, and gives up when stuck. */
    public void tick() {
        tick++;
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        Vec3 to = new Vec3(next.x - mob.getX(), 0, next.z - mob.getZ());
        // Uses a fixed half-block reach; the game's reach to a node depends on the mob's width.
        if (to.horizontalDistance() < 0.5 && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (path.isDone()) return;
            next = path.getNextEntityPos(mob);
            to = new Vec3(next.x - mob.getX(), 0, next.z - mob.getZ());
        }
        // Pushes the mob by setting its velocity, unlike the game, which hands each node to the
        // mob's MoveControl.
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * 0.5;
        Vec3 step = to.horizontalDistance() < 1.0E-6 ? Vec3.ZERO : to.normalize().scale(Math.min(speed, to.horizontalDistance()));
        // A node above the feet is climbed with a jump.
        double up = next.y > mob.getY() + 0.5 && mob.onGround() ? 0.42 : mob.getDeltaMovement().y;
        mob.setDeltaMovement(step.x, up, step.z);
        if (to.horizontalDistance() > 1.0E-6) mob.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        doStuckDetection(mob.position());
    }

    /** A mob that has not moved a block and a half in five seconds is stuck, and its path is dropped. */
    protected void doStuckDetection(Vec3 position) {
        if (tick - lastStuckCheck < STUCK_CHECK_TICKS) return;
        // Uses a fixed 1.5-block threshold, while the game scales the distance it expects from the
        // mob's speed.
        isStuck = position.distanceToSqr(lastStuckCheckPos) < 2.25;
        if (isStuck) stop();
        lastStuckCheck = tick;
        lastStuckCheckPos = position;
    }

    protected void resetStuckTimeout() {
        isStuck = false;
        lastStuckCheck = tick;
    }
}

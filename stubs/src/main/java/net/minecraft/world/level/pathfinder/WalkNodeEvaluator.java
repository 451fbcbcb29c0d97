// Stand-in for the host (Minecraft): path nodes for walkers: level steps, one block up, and drops of up to three blocks.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int MAX_DROP = 3;

    @Override
    public Node getStart() {
        BlockPos at = mob.blockPosition();
        // A mob standing in a part block or above a gap starts from its feet cell.
        return getStartNode(at);
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getPathTypeOfMob(currentContext, pos.getX(), pos.getY(), pos.getZ(), mob);
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    @Override
    public int getNeighbors(Node[] output, Node node) {
        int count = 0;
        // Only the four sides are tried here, while Minecraft's walker also tries diagonal steps.
        for (int[] side : SIDES) {
            Node next = accepted(node.x + side[0], node.y, node.z + side[1]);
            if (next != null && !next.closed) output[count++] = next;
        }
        return count;
    }

    /** The node a walker reaches stepping into column (x, z) from height y: level, one up, or down a drop. */
    private Node accepted(int x, int y, int z) {
        PathType type = getPathTypeOfMob(currentContext, x, y, z, mob);
        if (type == PathType.BLOCKED || mob.getPathfindingMalus(type) < 0.0F) {
            // A step up needs room over the mob's head where it stands.
            PathType up = getPathTypeOfMob(currentContext, x, y + 1, z, mob);
            if (up != PathType.WALKABLE || mob.getPathfindingMalus(up) < 0.0F) return null;
            return node(x, y + 1, z, up);
        }
        if (type != PathType.OPEN) return node(x, y, z, type);
        // Drops stop at three blocks here, while Minecraft limits them by the mob's max fall
        // distance.
        for (int drop = 1; drop <= MAX_DROP; drop++) {
            PathType below = getPathTypeOfMob(currentContext, x, y - drop, z, mob);
            if (below == PathType.OPEN) continue;
            if (below == PathType.BLOCKED || mob.getPathfindingMalus(below) < 0.0F) return null;
            return node(x, y - drop, z, below);
        }
        return null;
    }

    private Node node(int x, int y, int z, PathType type) {
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, mob.getPathfindingMalus(type));
        return node;
    }

    /** The height feet rest at in the cell: its own bottom over a solid floor. */
    protected double getFloorLevel(BlockPos pos) {
        // This is always the cell's bottom here, while Minecraft adds the collision height of the
        // block below.
        return pos.getY();
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeFromState(context.level(), new BlockPos(x, y, z));
    }

    /** The type a mob's whole body meets: blocked when the feet or the head cell is. */
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // Only the mob's own column is checked here, while Minecraft checks every cell its box
        // covers.
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        for (int dy = 1; dy < height; dy++) {
            if (getPathType(context, x, y + dy, z) == PathType.BLOCKED) return PathType.BLOCKED;
        }
        PathType type = getPathType(context, x, y, z);
        // A mob that opens doors and passes them walks through a shut wooden door.
        return type == PathType.DOOR_WOOD_CLOSED && canOpenDoors && canPassDoors ? PathType.WALKABLE_DOOR : type;
    }

    /** A shut door or a trapdoor: its own type; solid: blocked; a ladder, or open over a solid floor: walkable; otherwise open air. */
    public static PathType getPathTypeFromState(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door && !door.isOpen(state)) return PathType.DOOR_WOOD_CLOSED;
        if (state.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock) return PathType.TRAPDOOR;
        if (state.getBlock().isClimbable()) return PathType.WALKABLE;
        if (state.isSolid()) return PathType.BLOCKED;
        return level.getBlockState(pos.below()).isSolid() ? PathType.WALKABLE : PathType.OPEN;
    }
}

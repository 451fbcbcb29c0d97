// Stand-in for the host (Minecraft): turns cells into path nodes for a search: where it starts, and the next cells from a node.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    private final Map<Long, Node> nodes = new HashMap<>();
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public void prepare(PathNavigationRegion level, Mob mob) {
        // The context gets the whole level rather than the region, so node checks can read past
        // the region's bounds, unlike Minecraft.
        this.currentContext = new PathfindingContext(level.level(), mob);
        this.mob = mob;
        nodes.clear();
    }

    public void done() {
        currentContext = null;
        mob = null;
    }

    protected Node getNode(BlockPos pos) {
        return getNode(pos.getX(), pos.getY(), pos.getZ());
    }

    protected Node getNode(int x, int y, int z) {
        return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), key -> new Node(x, y, z));
    }

    public abstract Node getStart();

    public Node getTarget(double x, double y, double z) {
        return getNode(BlockPos.containing(x, y, z));
    }

    public abstract int getNeighbors(Node[] output, Node node);

    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}

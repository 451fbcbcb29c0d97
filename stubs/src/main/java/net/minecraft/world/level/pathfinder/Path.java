// Stand-in for the host (Minecraft): the nodes a mob walks through to a target, and how far it has got.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean notStarted() {
        return nextNodeIndex <= 0;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index).asBlockPos();
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    /** Where a mob of the entity's width stands on the next node. */
    public Vec3 getNextEntityPos(Entity entity) {
        // Always the centre of the node on x and z, whatever the entity's width, whereas Minecraft
        // offsets by (int)(width + 1) * 0.5, so wider mobs stand elsewhere there.
        Node node = nodes.get(nextNodeIndex);
        return new Vec3(node.x + 0.5, node.y, node.z + 0.5);
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Whether the path ends at its target rather than as near as the search got. */
    public boolean canReach() {
        return reached;
    }

    public boolean sameAs(Path other) {
        return other != null && other.nodes.equals(nodes);
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ", target=" + target + ", reached=" + reached + ")";
    }
}

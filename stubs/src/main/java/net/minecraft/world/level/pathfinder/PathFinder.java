// Stand-in for the host (Minecraft): an A* search over the nodes a NodeEvaluator offers.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * The path to the nearest of [targets] within [accuracy] blocks; failing that, the path to the
     * node that got closest, which cannot reach. Null when the mob has no start.
     */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null || targets.isEmpty()) return null;
            int limit = (int) (maxVisitedNodes * searchDepthMultiplier);
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
            start.g = 0;
            start.h = nearest(start, targets);
            start.f = start.h;
            open.add(start);
            Node best = start;
            int visited = 0;
            while (!open.isEmpty() && visited++ < limit) {
                Node node = open.poll();
                if (node.closed) continue;
                node.closed = true;
                for (BlockPos target : targets) {
                    // Uses straight-line distance with a 0.01 slack, whereas Minecraft's
                    // PathFinder tests Manhattan distance against accuracy. So a node one block
                    // off on every axis, with accuracy 2, counts as reached here (about 1.73) but
                    // not there (3).
                    if (node.distanceTo(target) <= Math.max(accuracy, 0) + 0.01F) return build(node, target, true);
                }
                if (node.h < best.h) best = node;
                if (node.distanceTo(start) >= maxRange) continue;
                int count = nodeEvaluator.getNeighbors(neighbors, node);
                for (int i = 0; i < count; i++) {
                    Node next = neighbors[i];
                    float g = node.g + node.distanceTo(next) + next.costMalus;
                    if (next.closed || (next.cameFrom != null && g >= next.g)) continue;
                    next.cameFrom = node;
                    next.g = g;
                    next.h = nearest(next, targets);
                    next.f = g + next.h;
                    open.add(next);
                }
            }
            Node end = best;
            BlockPos closest = targets.stream().min(Comparator.comparingDouble(t -> (double) end.distanceTo(t))).orElseThrow();
            return build(end, closest, false);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static float nearest(Node node, Set<BlockPos> targets) {
        float min = Float.MAX_VALUE;
        for (BlockPos target : targets) min = Math.min(min, node.distanceTo(target));
        return min;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node at = end; at != null; at = at.cameFrom) nodes.add(at);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}

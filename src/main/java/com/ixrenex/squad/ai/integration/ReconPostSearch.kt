package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.entity.NpcEntity
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * The search behind `reconnaissance`'s overwatch post.
 *
 * Samples rings around the objective, from the outermost inward, in an arc
 * facing the squad's position, and keeps every standable cell with a line of
 * sight to the objective.
 *
 * At most [ROUTE_CHECKS] candidates are path-verified, in (height, distance)
 * order.
 */
object ReconPostSearch {

    /** Arc sampled either side of the bearing back towards the squad (60°). */
    private const val ARC = PI / 3
    private const val ARC_STEPS = 12

    /** Distance between sampled rings, in blocks. */
    private const val RING_STEP = 4.0

    private const val STEP = 6
    private const val EYE = 1.27
    private const val ROUTE_CHECKS = 3

    /** Height above the objective that a post must see. */
    private const val TARGET_HEIGHT = 1.5

    private const val HALF = 0.5

    fun find(
        level: Level,
        objective: Point3,
        from: Point3,
        rings: ClosedFloatingPointRange<Double>,
        walker: NpcEntity?,
    ): Point3? {
        // This is the bearing from the objective towards the squad. It uses atan2(dz, dx) to match
        // cos on x and sin on z below.
        val bearing = atan2(from.z - objective.z, from.x - objective.x)
        val target = Vec3(objective.x, objective.y + TARGET_HEIGHT, objective.z)

        // Every standable column with a line to the objective, tested from eye
        // height above the feet.
        val seeing = mutableListOf<BlockPos>()
        // Rings run outermost first. For example, 8.0..20.0 gives 20, 16, 12, 8. If start falls
        // between steps, the last ring is the smallest radius still at or above it.
        var radius = rings.endInclusive
        while (radius >= rings.start) {
            // This makes 25 samples from -ARC to +ARC in 5° steps (60° / 12).
            for (i in -ARC_STEPS..ARC_STEPS) {
                val angle = bearing + ARC * i / ARC_STEPS
                val column = BlockPos.containing(
                    objective.x + cos(angle) * radius,
                    objective.y,
                    objective.z + sin(angle) * radius,
                )
                val feet = standing(level, column) ?: continue
                // The eye is centred on the feet cell at EYE above its floor.
                if (sees(level, Vec3(feet.x + HALF, feet.y + EYE, feet.z + HALF), target)) {
                    seeing += feet
                }
            }
            radius -= RING_STEP
        }

        val origin = BlockPos.containing(from.x, from.y, from.z)
        // Higher first and, between equal heights, the one nearer the squad.
        val verify = seeing.sortedWith(Comparator<BlockPos> { a, b ->
            val byHeight = b.y - a.y
            // For example, y=70 sorts before y=68. At equal y, the smaller squared distance to the
            // squad's block comes first.
            if (byHeight != 0) byHeight else a.distSqr(origin).compareTo(b.distSqr(origin))
        }).take(ROUTE_CHECKS)
        // Only the top ROUTE_CHECKS columns get a path check. Without a walker the first of them
        // is taken unchecked. Accuracy 0 demands a path to that exact block.
        val post = verify.firstOrNull { column ->
            walker == null || walker.navigation.createPath(column, 0)?.canReach() == true
        } ?: return null
        // The result is the block centre in x and z, at feet level.
        return Point3(post.x + HALF, post.y.toDouble(), post.z + HALF)
    }

    /** Whether the objective, raised by [TARGET_HEIGHT], is visible from [eye]. */
    fun sees(level: Level, eye: Vec3, objective: Point3): Boolean =
        sees(level, eye, Vec3(objective.x, objective.y + TARGET_HEIGHT, objective.z))

    /** Block line of sight between two points. */
    private fun sees(level: Level, eye: Vec3, target: Vec3): Boolean {
        return DetectionSightline.visible(level, eye, target, CollisionContext.empty())
    }

    /** The highest cell within [STEP] below the column's top that has sturdy
     * ground, no fluid, and two free cells of headroom. */
    private fun standing(level: Level, column: BlockPos): BlockPos? {
        val top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.x, column.z)
        // Offsets 0..STEP try 7 cells, from the heightmap top downward. The first one that fits
        // wins.
        return (0..STEP).map { BlockPos(column.x, top - it, column.z) }.firstOrNull { feet ->
            level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP) &&
                level.getBlockState(feet).getCollisionShape(level, feet).isEmpty &&
                level.getFluidState(feet).isEmpty &&
                level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty
        }
    }
}

package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.domain.port.Ports
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.BlockCollisions
import net.minecraft.world.level.PathNavigationRegion
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ScaffoldingBlock
import net.minecraft.world.level.pathfinder.Node
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import kotlin.math.abs

/**
 * A [WalkNodeEvaluator] that treats ladders and trapdoor hatches on top of
 * ladders as walkable, blocks cells occupied by vehicle hulls, and rejects
 * cells where the mob's whole body would collide with terrain.
 */
open class VehicleAwareNodeEvaluator(
    /** Veto for a single step between two positions. */
    private val permitsStep: (BlockPos, BlockPos) -> Boolean = { _, _ -> true },
    /** Invoked at the start of every [prepare]. */
    private val onPrepare: () -> Unit = {},
) : WalkNodeEvaluator() {

    // Per-search cache of computed cell types, keyed by packed block position.
    private val cellTypes = Long2ObjectOpenHashMap<PathType>()
    private val hulls = VehicleHulls()
    private var start: BlockPos? = null

    /** Hook for subclasses to adjust the final cell type; identity by default. */
    protected open fun filterType(type: PathType): PathType = type

    override fun getStart(): net.minecraft.world.level.pathfinder.Node {
        // On a ladder the base start search could pick a different cell, so the mob's own block is
        // used.
        if (mob.onClimbable()) {
            return getStartNode(mob.blockPosition())
        }
        return super.getStart()
    }

    override fun getNeighbors(output: Array<Node>, node: Node): Int {
        val count = super.getNeighbors(output, node)
        var kept = 0
        for (i in 0 until count) {
            val neighbor = output[i]
            // Leaving a climbable cell for a non-climbable one may not drop
            // further than the drop limit.
            if (climbable(node.asBlockPos()) &&
                    !climbable(neighbor.asBlockPos()) &&
                    neighbor.y < node.y - dropLimit(node.asBlockPos())) continue
            // The veto also applies to the vertical neighbours added below, so callers can forbid
            // any single step.
            if (!permitsStep(node.asBlockPos(), neighbor.asBlockPos())) continue
            output[kept++] = neighbor
        }
        // On or just above a climbable column, also offer the cells directly
        // above and below as neighbours.
        val from = node.asBlockPos()
        // Vertical neighbours are only offered from a climbable cell or the cell directly above
        // one.
        if (!climbable(from) && !climbable(from.below())) return kept
        for (next in listOf(from.above(), from.below())) {
            if (ladderEdge(from, next) && permitsStep(from, next)) {
                val type = getPathTypeOfMob(currentContext, next.x, next.y, next.z, mob)
                // A negative malus means the mob cannot enter this type at all.
                if (type == PathType.WALKABLE && !(mob.getPathfindingMalus(type) < 0f)) {
                    val neighbor = getNode(next)
                    if (!neighbor.closed) {
                        neighbor.type = type
                        neighbor.costMalus = mob.getPathfindingMalus(type)
                        // getNode returns the same instance for a position within a search, and
                        // the base evaluator may already have listed this node, so identity
                        // comparison prevents duplicates.
                        if ((0 until kept).none { output[it] === neighbor }) {
                            output[kept++] = neighbor
                        }
                    }
                }
            }
        }
        return kept
    }

    /** Ladder-like block, as reported by the loader. */
    private fun shaft(pos: BlockPos): Boolean =
        Ports.loader.isLadder(currentContext.getBlockState(pos), mob.level(), pos, mob)

    /** Trapdoor sitting on top of a ladder-like block. */
    private fun hatch(pos: BlockPos): Boolean =
        Hatches.isTrapdoor(currentContext.getBlockState(pos)) && shaft(pos.below())

    /** A hatch at this cell, directly above it or directly below it. */
    private fun nearHatch(pos: BlockPos): Boolean = hatch(pos) || hatch(pos.above()) || hatch(pos.below())

    private fun climbable(pos: BlockPos): Boolean = shaft(pos) || hatch(pos)

    /** No drop is allowed when stepping off scaffolding; one block elsewhere. */
    private fun dropLimit(pos: BlockPos): Int =
        if (currentContext.getBlockState(pos).`is`(Blocks.SCAFFOLDING)) 0 else 1

    /**
     * A vertical step is a ladder move when both cells are climbable, or when
     * the lower one is climbable and the cell above it has no collision.
     */
    private fun ladderEdge(from: BlockPos, to: BlockPos): Boolean {
        if (climbable(from) && climbable(to)) return true
        // The lower cell is picked regardless of direction, so climbing up and down get the same
        // test.
        val lower = if (from.y < to.y) from else to
        val upper = lower.above()
        return climbable(lower) &&
            currentContext.getBlockState(upper).getCollisionShape(currentContext.level(), upper).isEmpty
    }

    override fun prepare(level: PathNavigationRegion, mob: Mob) {
        onPrepare()
        // Cleared before the base prepare so no type from an earlier search or region can be read
        // during this one.
        cellTypes.clear()
        super.prepare(level, mob)
        hulls.refresh(mob)
        // Recorded for the start-cell exemption in bodyHigh and the start-column and leaf-height
        // rules in vehicleAwareType.
        start = mob.blockPosition()
        escapingCanopy = (-1..0).any { dy ->
            WalkingClearance.leaves(level.getBlockState(mob.blockPosition().offset(0, dy, 0)))
        }
    }

    override fun done() {
        cellTypes.clear()
        hulls.clear()
        start = null
        // Reset so a later search does not inherit leaf permission.
        escapingCanopy = false
        super.done()
    }

    override fun getPathType(context: PathfindingContext, x: Int, y: Int, z: Int): PathType {
        // The cache is keyed only by position and belongs to the current search, so any other
        // context is computed fresh and never stored.
        if (context !== currentContext) return calculatePathType(context, x, y, z)

        // Cached only for the current search; cleared in prepare and done.
        val key = BlockPos.asLong(x, y, z)
        val cached = cellTypes.get(key)
        if (cached != null) return cached
        return calculatePathType(context, x, y, z).also { cellTypes.put(key, it) }
    }

    private fun calculatePathType(ctx: PathfindingContext, x: Int, y: Int, z: Int): PathType {
        val pos = BlockPos(x, y, z)
        val state = ctx.getBlockState(pos)
        // Without a mob the loader query cannot be made, so the climbable tag is used and hatches
        // are not checked.
        val climbable = if (mob != null) {
            Ports.loader.isLadder(state, mob.level(), pos, mob)
        } else {
            state.`is`(BlockTags.CLIMBABLE)
        }
        // Climbable blocks and hatches are always walkable.
        if (!climbable && (mob == null || !hatch(pos))) {
            // Checked before the base type so a block read as OPEN but with a tall collision shape
            // is rejected.
            if (bodyHigh(ctx, x, y, z)) return PathType.BLOCKED
            val resolved = super.getPathType(ctx, x, y, z)
            // An open cell above a solid floor counts as walkable.
            if (resolved == PathType.OPEN) {
                val floor = BlockPos(x, y - 1, z)
                val floorState = ctx.getBlockState(floor)
                if (!floorState.isAir &&
                    !floorState.getCollisionShape(ctx.level(), floor).isEmpty()
                ) {
                    return PathType.WALKABLE
                }
            }
            return resolved
        }
        return PathType.WALKABLE
    }

    /**
     * Set when the mob starts in or on leaves; leaf-supported cells near the
     * start are then allowed so it can get out.
     */
    private var escapingCanopy = false

    /**
     * True for a cell other than the start whose block reads OPEN but has a
     * collision shape reaching above half a block.
     */
    private fun bodyHigh(ctx: PathfindingContext, x: Int, y: Int, z: Int): Boolean {
        val s = start
        if (s != null && s.x == x && s.y == y && s.z == z) return false
        if (ctx.getPathTypeFromState(x, y, z) != PathType.OPEN) return false
        val pos = BlockPos(x, y, z)
        val state = ctx.getBlockState(pos)
        if (state.isAir) return false
        val shape = state.getCollisionShape(ctx.level(), pos)
        // A fence (top at 1.5) is blocked, while a bottom slab (top at 0.5) is not.
        return !shape.isEmpty && shape.max(Direction.Axis.Y) > 0.5
    }

    override fun getPathTypeOfMob(context: PathfindingContext, x: Int, y: Int, z: Int, mob: Mob): PathType {
        return filterType(vehicleAwareType(context, x, y, z, mob))
    }

    private fun vehicleAwareType(ctx: PathfindingContext, x: Int, y: Int, z: Int, mob: Mob): PathType {
        // Vehicle hulls block a cell whatever terrain it holds.
        if (hulls.blocks(x, y, z)) return PathType.BLOCKED
        val pos = BlockPos(x, y, z)
        val base = super.getPathTypeOfMob(ctx, x, y, z, mob)
        // Trapdoors at or next to a hatch are walkable.
        val type = if (base == PathType.TRAPDOOR || base == PathType.DANGER_TRAPDOOR) {
            if (nearHatch(pos)) PathType.WALKABLE else base
        } else base
        // Cells the mob cannot enter anyway skip the body test.
        if (mob.getPathfindingMalus(type) < 0f) return type
        // Cells supported by leaves are blocked, unless the mob is escaping a
        // canopy and the cell is at most one block above the start.
        if (WalkingClearance.leaves(ctx.getBlockState(pos.below()))) {
            if (!escapingCanopy) return PathType.BLOCKED
            // With no start recorded, y > y + 1 never holds, so leaf cells stay allowed. With the
            // start at y 64, a leaf-supported cell at y 66 is blocked.
            if (y > (start?.y ?: y) + 1) return PathType.BLOCKED
        }
        // The start column, within one block of the start, keeps its type.
        val s = start
        // The mob may already overlap terrain where it stands, so the body test would reject its
        // own column.
        if (s != null && s.x == x && s.z == z && abs(s.y - y) <= 1) return type

        // Open, water and climbable cells place the body at the block's own y; other cells use the
        // computed floor level.
        val floorY = if (type == PathType.OPEN || type == PathType.WATER || climbable(pos)) y.toDouble() else getFloorLevel(pos)
        val body = WalkingClearance.body(x, floorY, z, mob.bbWidth, mob.bbHeight)

        // A hatch at the cell or just above it needs the lenient test below, since its collision
        // would otherwise block the ladder.
        if (!hatch(pos) && !hatch(pos.above())) {
            // In scaffolding, scaffolding with distance 0 does not count as a collision.
            if (ctx.getBlockState(pos).`is`(Blocks.SCAFFOLDING)) {
                // Each colliding block yields true unless it is distance-0 scaffolding; any true
                // blocks the cell.
                val gated = BlockCollisions(ctx.level(), mob, body, false) { at, _ ->
                    !ctx.getBlockState(at).let {
                        it.`is`(Blocks.SCAFFOLDING) && it.getValue(ScaffoldingBlock.DISTANCE) == 0
                    }
                }.asSequence().any { it }
                return if (gated) PathType.BLOCKED else type
            }
            // Any solid overlap with the body blocks the cell.
            return if (ctx.level().noBlockCollision(mob, body)) type else PathType.BLOCKED
        }

        // Near a hatch, hatches and scaffolding with distance 0 do not count as collisions.
        val blocked = BlockCollisions(ctx.level(), mob, body, false) { at, _ ->
            !hatch(at) && !(ctx.getBlockState(at).let {
                it.`is`(Blocks.SCAFFOLDING) && it.getValue(ScaffoldingBlock.DISTANCE) == 0
            })
        }.asSequence().any { it }
        return if (blocked) PathType.BLOCKED else type
    }
}

/*
 * Picks the next waypoint an NPC walks toward on its way to a task's anchor. A straight step of at
 * most 24 blocks is used when the anchor is near or no route exists. Otherwise a navigation path
 * is planned under TacticalBudget, cached on the task and reused while the entity stays near it.
 * Planning is throttled through task.nextRoutePlan, which walkedOut pulls back so a dead-end route
 * is replanned at once.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

internal object TacticalRoutes {
    val TRANSIT_JOBS: Set<TacticalJob> = TacticalJob.RUNNING + setOf(
        TacticalJob.SEARCH, TacticalJob.RESERVE, TacticalJob.OBSERVE
    )

    /**
     * Clamps the step to 24 blocks along the straight line: an anchor 30 blocks east gives a point
     * 24 blocks east, and an anchor 10 away is returned itself.
     */
    fun leg(from: Vec3, task: TacticalTask): Vec3 {
        val delta = task.anchor.subtract(from)
        return if (delta.length() > 24.0) from.add(delta.normalize().scale(24.0)) else task.anchor
    }

    private const val ROUTE_LEG = 20.0
    private const val ROUTE_END_REACH = 3.0
    private const val ROUTE_PROGRESS = 6.0
    private const val ROUTE_DEVIATION = 8.0
    private const val ROUTE_RETRY_TICKS = 100L

    fun routeLeg(entity: NpcEntity, task: TacticalTask): Vec3 {
        val from = entity.position()
        val straight = leg(from, task)
        // leg returns the anchor object itself when it is within 24 blocks, so this skips routing
        // entirely.
        if (straight == task.anchor) return straight
        task.route?.let { route ->
            if (walkedOut(route, from, task.anchor)) {
                task.route = null
                // Pulling the retry time back to now lets plan search again this tick instead of
                // waiting out the delay.
                task.nextRoutePlan = minOf(task.nextRoutePlan, entity.level().gameTime)
            }
        }
        // Reuse the stored route while the entity is still near it, otherwise try to plan a new one.
        val planned = task.route?.takeIf { route -> route.any { it.distanceTo(from) <= ROUTE_DEVIATION } }
            ?: plan(entity, task)
            ?: task.route
            ?: return straight
        // If planning is throttled or fails, a stored route is followed even when far from it. The
        // target is the first node at least 20 blocks of path length past the node nearest the
        // entity, else the route's end.
        val start = planned.indices.minBy { planned[it].distanceToSqr(from) }
        var walked = 0.0
        for (index in start + 1 until planned.size) {
            walked += planned[index].distanceTo(planned[index - 1])
            if (walked >= ROUTE_LEG) return planned[index]
        }
        return planned.last()
    }

    private fun plan(entity: NpcEntity, task: TacticalTask): List<Vec3>? {
        val now = entity.level().gameTime
        val paths = entity.navigation as? PositionPaths ?: return null
        if (now < task.nextRoutePlan || !TacticalBudget.path(entity)) return null
        // The delay is set before searching, so a failed or rejected search is not repeated every
        // tick.
        task.nextRoutePlan = now + ROUTE_RETRY_TICKS
        val path = TacticalBudget.measure(entity) { paths.createPositionPath(setOf(PositionPaths.walkingNode(task.anchor)), true) }
            ?: return null
        val route = route(path, entity.position(), task.anchor)
        if (route == null) DebugFlags.log(
            LogGroup.PATH,
            "[tactics] {} plan={} event=route_leg_rejected reaches={} nodes={} end={} anchor={}",
            entity.uuid,
            task.plan,
            path.canReach(),
            path.nodeCount,
            path.endNode?.asBlockPos(),
            task.anchor
        )
        route?.let { task.route = it }
        return route
    }

    // A partial path is only accepted if it ends meaningfully closer to the anchor than the start.
    internal fun route(path: Path, from: Vec3, anchor: Vec3): List<Vec3>? {
        val route = (0 until path.nodeCount).map {
            // Block coordinates become block-centre points at foot height.
            path.getNode(it).let { node -> Vec3(node.x + 0.5, node.y.toDouble(), node.z + 0.5) }
        }
        if (route.size < 2) return null
        // With the entity 30 blocks from the anchor, a partial path must end at most 24 blocks
        // away.
        if (!path.canReach() && route.last().distanceTo(anchor) > from.distanceTo(anchor) - ROUTE_PROGRESS) return null
        return route
    }

    // True when the entity has reached the end of a route that still stops short of the anchor.
    internal fun walkedOut(route: List<Vec3>, from: Vec3, anchor: Vec3): Boolean {
        val nearest = route.indices.minBy { route[it].distanceToSqr(from) }
        return nearest == route.lastIndex &&
            route.last().distanceTo(from) <= ROUTE_END_REACH &&
            route.last().distanceTo(anchor) > ROUTE_DEVIATION
    }
}

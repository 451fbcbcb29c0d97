/*
 * Carries one member's position task between ticks: the chosen post, the open search,
 * route-planning times and the navigation path it started. deployingFront tells whether an
 * advancing member still lags behind his post on the way to the anchor. releaseNavigation stops
 * movement only if the navigation still follows this task's path.
 */
package com.ixrenex.squad.combat.tactics

import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * One member's position task: the post searched for and walked to for a [job] around an [anchor],
 * facing [focus]. [plan] identifies the intent it was made for.
 */
class TacticalTask(val job: TacticalJob, val anchor: Vec3, var focus: Vec3?, val plan: Int) {
    /** The chosen post; null while one is searched. */
    var position: Vec3? = null

    /** The spot kept while a firing lane is recovered near it. */
    var localFirePost: Vec3? = null

    /** Recovering a firing lane near [localFirePost]. */
    val localFireRecovery: Boolean
        get() = localFirePost != null

    /** The open incremental post search. */
    internal var search: TacticalPositionSearch? = null

    /** Earliest game time of the next post query. */
    var nextSearch = 0L

    /** The route [TacticalRoutes] planned toward the anchor, and when to plan again. */
    var route: List<Vec3>? = null
    /**
     * Game time before which the route is not planned again.
     */
    var nextRoutePlan = 0L

    var observedAim: TacticalAim? = null
    var usesObservedAim = false

    /** The path this task set the navigation on. */
    var navigationPath: Path? = null

    /** Whether a member at [position] is still on his way up to a post nearer the anchor. */
    fun deployingFront(position: Vec3): Boolean {
        if (job !in TacticalJob.RUNNING) return false
        val post = this.position ?: return false
        // Example: with the post 4 from the anchor, a member 7 away is still deploying, since 7
        // exceeds 6.5, while one 6 away is not.
        return position.distanceTo(anchor) > post.distanceTo(anchor) + DEPLOYED
    }

    /** Stops the navigation through [stop] only while it still follows this task's path. */
    fun releaseNavigation(current: Path?, stop: () -> Unit) {
        // Paths are compared by identity, so a path set by anything else, even an equal one, is
        // left running. The stored path is forgotten either way.
        if (current != null && current === navigationPath) stop()
        navigationPath = null
    }

    private companion object {
        const val DEPLOYED = 2.5
    }
}

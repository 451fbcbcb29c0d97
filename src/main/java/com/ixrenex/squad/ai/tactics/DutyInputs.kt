package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.coordination.TacticalOrder
import kotlin.math.hypot

/** Inputs to the tactical duty decision: one snapshot of the soldier's knowledge and plan.
 *  [wasFiring] is whether this soldier himself was firing.
 *  [flanking] is whether this soldier himself is taking a flank step this tick. */
data class DutyInputs(
    val order: TacticalOrder,
    val position: Point3,
    val proposal: FrontProposal,
    val objective: Point3?,
    val inspect: Point3?,
    val inContact: Boolean,
    val elsewhere: Boolean,
    val scout: Boolean,
    val heightRole: Boolean,
    val primaryAmmo: Boolean,
    val hasPatrolRoute: Boolean,
    val reachedMove: Boolean,
    val wasFiring: Boolean,
    val arrival: Double,
    val flanking: Boolean = false,
    /** This soldier's own observation hold last tick. */
    val wasObserving: Boolean = false,
    /** Whether this soldier is following the leader. */
    val following: Boolean = false,
    val followBound: Boolean = false,
    val followSlot: Point3? = null,
    val followRide: Boolean = false,
    val transit: Boolean = false,
    /** Carries a sidearm. */
    val sidearm: Boolean = false,
    /** Fraction of health left. */
    val health: Double = 1.0,
    /** Seat on high ground, present only when there is height to claim. */
    val height: Point3? = null,
    /** A fallback position to retreat to. */
    val retreatSlot: Point3? = null,
) {
    /** Already observing, no objective, or within horizontal arrival distance of the objective. */
    val takesSentryPost: Boolean
        get() = wasObserving ||
            objective?.let { hypot(position.x - it.x, position.z - it.z) <= arrival } ?: true

    /** Defending, or patrolling without a route, as a height-role soldier with primary ammo
     *  who is not following and takes the sentry post. */
    val sentry: Boolean
        get() = (order == TacticalOrder.DEFEND ||
            order == TacticalOrder.PATROL && !hasPatrolRoute) &&
            heightRole && primaryAmmo && !following && takesSentryPost
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import kotlin.math.hypot

/** Where reinforcements march to, and when they count as engaged. */
object ReinforcementMarch {
    /** A contact within this range counts as a fight. */
    const val ENGAGE_RADIUS = 48.0
    /** The wider range used while already fighting. */
    const val DISENGAGE_RADIUS = 64.0
    /** An incoming report more recent than this counts as a fight. */
    const val QUIET_TICKS = 600L
    const val JOIN_RADIUS = 80.0
    /** Distance from the objective at which the march stops. */
    const val STAND_OFF = 48.0

    /**
     * The point [STAND_OFF] from [objective] towards [from]; `null` when [from] is already
     * that close.
     */
    fun marchPoint(objective: Point3, from: Point3): Point3? {
        // Only x and z count; the point takes the objective's height. From 100 east of the
        // objective the point is 48 east.
        val dx = from.x - objective.x
        val dz = from.z - objective.z
        val d = hypot(dx, dz)
        // Already inside the stand-off there is nowhere to march. This also covers standing on the
        // objective, so d is never zero below.
        if (d <= STAND_OFF) return null
        return Point3(
            objective.x + dx / d * STAND_OFF,
            objective.y,
            objective.z + dz / d * STAND_OFF,
        )
    }

    /**
     * Whether anything here is a fight to join: an incoming report within [QUIET_TICKS], or
     * a contact within [ENGAGE_RADIUS]. [fighting] widens the range to [DISENGAGE_RADIUS].
     */
    fun engaged(nearestContact: Double?, ticksSinceIncoming: Long, fighting: Boolean = false): Boolean =
        ticksSinceIncoming < QUIET_TICKS ||
            nearestContact != null && nearestContact <= (if (fighting) DISENGAGE_RADIUS else ENGAGE_RADIUS)

    /**
     * The nearest that any of [members] is to any of [contacts]; null without contacts,
     * [Double.MAX_VALUE] without members.
     */
    fun nearestContact(contacts: List<Point3>, members: List<Point3>): Double? =
        contacts.minOfOrNull { c -> members.minOfOrNull { it.distanceTo(c) } ?: Double.MAX_VALUE }
}

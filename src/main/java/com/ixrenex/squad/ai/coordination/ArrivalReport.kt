/*
 * Immutable record of a squad's observed arrival for an operation, with readiness flags.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

data class ArrivalReport(
    val squad: UUID,
    val orderVersion: Long,
    val operation: UUID,
    val observedAt: Long,
    val position: Point3,
    val safe: Boolean,
    val combatReady: Boolean,
)

/*
 * Pairs a UUID identifier with a Point3 location.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

data class StationHand(val id: UUID, val at: Point3)

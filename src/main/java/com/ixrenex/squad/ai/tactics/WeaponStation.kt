package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/**
 * One friendly vehicle together with the point at which it is manned.
 */
internal data class WeaponStation(val vehicle: UUID, val at: Point3)

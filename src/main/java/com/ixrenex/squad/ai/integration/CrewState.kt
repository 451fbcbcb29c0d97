/*
 * Mutable record for one crew: CrewSpotter.update rewrites target and reachPoint on each call and
 * clearReach drops the point, while the other fields are plain storage with no logic of their own.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.FireTarget
import com.ixrenex.squad.ai.tactics.TubeState
import com.ixrenex.squad.combat.Noticing

/**
 * What one mortar crew keeps between ticks: the target its spotter chose, the point the tube must
 * be moved to before that target comes in reach, the tube as last seen, whether the crew is out of
 * shells and when the spotter scans next. [noticing] carries the crew's own looks over from scan
 * to scan; [ground] is the surface height of a loaded column, null for an unloaded one.
 */
class CrewState internal constructor(
    internal val noticing: Noticing,
    internal val ground: (Int, Int) -> Int?,
) {
    var target: FireTarget? = null
    /**
     * Null means no move is needed: the target is within reach, gone, or over unloaded ground.
     */
    var reachPoint: Point3? = null
    var lastTube: TubeState? = null
    var shellsOut = false
    var nextScan = 0L

    /** Forgets the point the tube had to be moved to. */
    fun clearReach() {
        reachPoint = null
    }
}

/*
 * Keeps the latest sighting of a target (position, id and tick) so callers can ask whether it is
 * still recent.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.tactics.AirSupport
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import java.util.UUID

class AirContact {

    // far in the past, but not so far that now - seenAt overflows
    var seenAt: Long = -4611686018427387904L
        private set
    var pos: Vec3? = null
        private set
    var target: UUID? = null
        private set

    fun observe(target: LivingEntity?, now: Long) {
        // A null target leaves the earlier sighting in place.
        if (target == null) return
        seenAt = now
        pos = target.position()
        this.target = target.uuid
    }

    /**
     * Before any observe, the starting seenAt makes this gap huge.
     */
    fun recent(now: Long): Boolean = now - seenAt < AirSupport.CONTACT_HOLD_TICKS
}

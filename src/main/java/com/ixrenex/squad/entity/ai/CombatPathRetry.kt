/*
 * Holds at most one rejected request and the tick its block ends. permits is true unless a
 * matching request comes before that tick, and each reject replaces the held request, so only the
 * latest rejection throttles anything.
 */
package com.ixrenex.squad.entity.ai

import java.util.UUID
import net.minecraft.world.phys.Vec3

/**
 * Throttles failed combat path searches: a rejected request is not tried again for a while, as
 * long as the walker, the destination and the target have not moved much since.
 */
class CombatPathRetry {
    data class Request(val from: Vec3, val point: Vec3, val target: UUID, val targetAt: Vec3)

    private var rejected: Request? = null
    private var until = Long.MIN_VALUE

    fun permits(request: Request, now: Long): Boolean {
        val last = rejected ?: return true
        // Example: a request rejected at tick 100 is blocked until 140. The same request is
        // refused at 139 and allowed at 140, and one whose walker has moved 2 blocks or more is
        // allowed at once.
        return now >= until || !same(last, request)
    }

    fun reject(request: Request, now: Long) {
        rejected = request
        until = now + RETRY_TICKS
    }

    fun reset() {
        rejected = null
    }

    private fun same(a: Request, b: Request): Boolean =
        a.target == b.target && a.from.closerThan(b.from, MOVED) && a.point.closerThan(b.point, MOVED) &&
            a.targetAt.closerThan(b.targetAt, MOVED)

    private companion object {
        const val RETRY_TICKS = 40L
        const val MOVED = 2.0
    }
}

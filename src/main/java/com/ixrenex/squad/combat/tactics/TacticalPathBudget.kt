/*
 * Rations pathfinding per game tick. acquire lets an actor plan while the tick has charged under 4
 * ms and granted fewer than 16 paths, and charge adds the measured nanoseconds afterwards. Both
 * roll the counters over when the tick changes, which also drops requests not repeated within 6
 * ticks. An actor that has waited 10 or more ticks and asked again within the last tick blocks
 * everyone else until it is served.
 */
package com.ixrenex.squad.combat.tactics

import java.util.UUID

/**
 * Per-tick budget of pathfinding time, dealt out one path at a time. Like the raycast budget it
 * keeps requests waiting in order, but it counts nanoseconds spent, and an overdue request is
 * served before newer ones.
 */
class TacticalPathBudget {
    private companion object {
        /** Pathfinding time allowed each tick. */
        const val TICK_NANOS = 4_000_000L
        const val MAX_PATHS = 16
        /** A request not repeated for this long is forgotten. */
        const val STALE_TICKS = 6L
        /** A request waiting this long goes before the others. */
        const val OVERDUE_TICKS = 10L
    }

    /**
     * Long.MIN_VALUE matches no real tick, so the first call always rolls over.
     */
    private var tick = Long.MIN_VALUE
    private var spent = 0L
    private var granted = 0

    private class Request(val since: Long, var seenAt: Long)

    /** Actors waiting for a turn, in order of first request. */
    private val waiting = LinkedHashMap<UUID, Request>()

    val waitingCount: Int
        get() = waiting.size

    /** Ticks [actor] has been waiting, or 0 if it is not waiting. */
    fun waited(actor: UUID, now: Long): Long = waiting[actor]?.let { now - it.since } ?: 0L

    private fun roll(now: Long) {
        if (tick == now) return
        tick = now
        spent = 0
        granted = 0
        // A request last repeated at tick 10 is dropped from tick 17 on.
        waiting.values.removeIf { now - it.seenAt > STALE_TICKS }
    }

    /** Whether [actor] may pathfind now. */
    fun acquire(actor: UUID, now: Long): Boolean {
        roll(now)
        // since stays at the first ask, while seenAt is refreshed on every ask, which keeps the
        // request alive.
        waiting.getOrPut(actor) { Request(now, now) }.seenAt = now
        // The oldest overdue request that is still asking goes first.
        val overdue = waiting.entries.firstOrNull { now - it.value.since >= OVERDUE_TICKS && now - it.value.seenAt <= 1 }
        // Only the oldest such request in queue order gets through, and every other actor waits
        // even when budget is left.
        if (overdue != null && overdue.key != actor) return false
        // Time is charged only after a grant, so the last path allowed in a tick can push the
        // total past 4 ms.
        if (spent >= TICK_NANOS || granted >= MAX_PATHS) return false
        // A served actor leaves the queue, so asking again later starts a fresh wait.
        waiting.remove(actor)
        granted++
        return true
    }

    /** Charges [nanos] of pathfinding to the tick [now]. */
    fun charge(now: Long, nanos: Long) {
        roll(now)
        spent += nanos
    }
}

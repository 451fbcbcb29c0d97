package com.ixrenex.squad.combat

import java.util.UUID

/**
 * Per-tick budget of line-of-sight rays, dealt out to callers as turns of at most [TURN_RAYS] rays and at most
 * [MAX_TURNS] turns a tick. Requests that are overdue get reserved turns; a caller whose work is unfinished can
 * [release] its key and keep waiting for up to [HELD_TURNS] more turns. Keyed by [Key] (actor + kind of work).
 */
class RaycastWorkBudget {

    data class Key(val actor: UUID, val work: TickBudget.Work)

    private companion object {
        const val TURN_RAYS = 64
        const val MAX_TURNS = 32
        const val HELD_TURNS = 10
    }

    /**
     * No real tick equals this, so the first call always rolls.
     */
    private var tick = Long.MIN_VALUE
    private var used = 0
    private var turnUsed = 0
    private var turns = 0
    private var priority: Key? = null
    private var priorityTurn = false
    private var reserved = emptySet<Key>()
    /** Keys that asked for a turn and have not yet finished, in order of first request. */
    private val waiting = LinkedHashMap<Key, Request>()
    /** Tick at which each key last asked. */
    private val lastAsk = HashMap<Key, Long>()
    /** Keys served this tick; each gets at most one turn a tick. */
    private val served = HashSet<Key>()

    private data class Request(var since: Long, var seenAt: Long, var heldTurns: Int = 0, var every: Long = 1)

    val waitingCount: Int
        get() = waiting.size

    /** Ticks this key has been waiting, or 0 if it is not waiting. */
    fun waited(key: Key, now: Long): Long = waiting[key]?.let { now - it.since } ?: 0L

    private fun roll(now: Long) {
        if (tick == now) return
        tick = now
        used = 0
        turns = 0
        served.clear()
        // Forget keys not seen for more than 6 ticks; up to 8 overdue keys reserve a turn, the first of them gets priority.
        waiting.entries.removeIf { now - it.value.seenAt > 6 }
        lastAsk.values.removeIf { now - it > 6 }
        // A key is overdue once it has gone at least its own request interval without asking. Only
        // the first 8 in first-request order are reserved.
        reserved = waiting.entries.filter { now - it.value.seenAt >= it.value.every }.map { it.key }.take(8).toSet()
        priority = reserved.firstOrNull()
    }

    /** Records that [key] asked at [now] and updates the interval between its requests. */
    private fun asked(key: Key, now: Long) {
        val last = lastAsk.put(key, now)
        val request = waiting.getOrPut(key) { Request(now, now) }
        // Repeat asks in the same tick leave the interval as it was. Asks at ticks 100 and 103
        // give every = 3, so the key is overdue from tick 106 if it does not ask again.
        if (last != null && last != now) request.every = now - last
        request.seenAt = now
    }

    /** Whether a turn still fits after leaving room for the other reserved keys not yet served this tick. */
    private fun leftBeyondHeld(key: Key, limit: Int): Boolean {
        val held = reserved.count { it != key && it !in served }
        // With 20 turns taken and 3 other reserved keys unserved, 23 < 32 passes. Rays need used +
        // 192 < limit, so with limit 500, used must stay below 308.
        return turns + held < MAX_TURNS && used + held * TURN_RAYS < limit
    }

    fun acquire(key: Key, now: Long): Boolean {
        roll(now)
        // A key already served this tick is refused before its ask is recorded.
        if (key in served) return false
        asked(key, now)
        val heldTurn = key == priority
        // Less of the budget is open to others while a priority key is pending.
        val fraction = if (priority == null) 500 else 436
        val held = key in reserved
        if (!held && !leftBeyondHeld(key, fraction)) return false
        // Cover work waits while another key holds the priority turn.
        if (key.work == TickBudget.Work.COVER && priority != null && !heldTurn) return false
        // The priority turn ignores the ray fraction and needs only a free turn.
        if (turns < MAX_TURNS && (heldTurn || used < fraction)) {
            served += key
            turns++
            turnUsed = 0
            priorityTurn = heldTurn
            if (heldTurn) priority = null
            return true
        }
        return false
    }

    /** End of a pass: an unfinished pass keeps [key] waiting for up to [HELD_TURNS] turns, otherwise the key is dropped. */
    fun release(key: Key, unfinished: Boolean) {
        val request = waiting[key] ?: return
        // Resetting since makes waited() count from this release.
        if (unfinished && request.heldTurns < HELD_TURNS) { request.heldTurns += 1; request.since = tick; return }
        waiting.remove(key)
    }

    /** Whether the current turn may still cast a ray this tick. */
    fun available(now: Long): Boolean {
        roll(now)
        // A priority turn may run past the fraction but is still capped at 64 rays.
        return turnUsed < TURN_RAYS && (priorityTurn || used < if (priority == null) 500 else 436)
    }

    fun charge(now: Long) {
        roll(now)
        used++
        turnUsed++
    }
}

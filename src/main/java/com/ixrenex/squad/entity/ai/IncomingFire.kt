/*
 * Two separate pieces of state on game time. record stamps the latest source and heardAt, and
 * three windows of different lengths read that one stamp. beginReply and endReply set and clear a
 * separate reply start.
 */
package com.ixrenex.squad.entity.ai

import net.minecraft.world.phys.Vec3

/**
 * Where the last fire aimed at an NPC came from, on the level's game-time clock, and whether he is
 * answering it from a peek.
 */
class IncomingFire {
    private var from: Vec3? = null
    // far in the past, but not so far that now - heardAt overflows
    private var heardAt = Long.MIN_VALUE / 2
    private var replyStart: Long? = null

    /** Fire from [source] reached the NPC at [now]. */
    fun record(source: Vec3, now: Long) {
        from = source
        heardAt = now
    }

    /** Where fire came from, while it is remembered (200 ticks). */
    fun point(now: Long): Vec3? = from?.takeIf { now - heardAt < MEMORY_TICKS }

    /** Where fire came from, only while it is fresh (40 ticks). */
    fun recentPoint(now: Long): Vec3? = from?.takeIf { now - heardAt < RECENT_TICKS }

    /** Fire arrived within the last 60 ticks and still calls for an answer. */
    fun pending(now: Long): Boolean = from != null && now - heardAt < PENDING_TICKS

    /** Answering the fire, for at most 60 ticks after [beginReply]. */
    fun replying(now: Long): Boolean = replyStart?.let { now - it < REPLY_TICKS } ?: false

    fun beginReply(now: Long) {
        replyStart = now
    }

    fun endReply() {
        replyStart = null
    }

    private companion object {
        const val MEMORY_TICKS = 200L
        const val RECENT_TICKS = 40L
        const val PENDING_TICKS = 60L
        const val REPLY_TICKS = 60L
    }
}

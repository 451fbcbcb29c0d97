package com.ixrenex.squad.ai.tactics

import java.util.UUID

/**
 * Watches each man's remaining distance to his arc and judges he is stuck only when
 * he has stopped closing while his navigation reports failure since his last progress.
 */
class ArcStall {
    private val walks = HashMap<UUID, Walk>()

    /**
     * Feed one observation: the man's remaining distance and, if his navigation has
     * currently given up, the instant it did (else null). Progress — the man closing
     * ground by more than [PROGRESS] — restarts his clock; a failure stamped before
     * that progress is ignored.
     */
    fun note(man: UUID, toGo: Double, failedAt: Long?, now: Long) {
        // The first sighting seeds the best distance and clock with the current values, so no
        // progress is counted yet.
        val walk = walks.getOrPut(man) { Walk(toGo, now) }
        // Progress must beat the best distance by more than PROGRESS. With least 2.0, a reading of
        // 1.95 does not reset the clock, so small jitter never does.
        if (toGo < walk.least - PROGRESS) {
            walk.least = toGo
            walk.since = now
        }
        // A failure stamped before the last progress is stale. A newer one overwrites the stamp.
        if (failedAt != null && failedAt >= walk.since) walk.failedAt = failedAt
    }

    /** Stuck = navigation failed since progress last restarted, and [STALL_TICKS] passed since. */
    fun stuck(man: UUID, now: Long): Boolean {
        val walk = walks[man] ?: return false
        val failed = walk.failedAt ?: return false
        // Progress made after the recorded failure clears stuckness without erasing the stamp.
        if (failed < walk.since) return false
        return now - walk.since >= STALL_TICKS
    }

    fun forget(man: UUID) { walks.remove(man) }

    /** Drop the walks of every man not in [onArc]. */
    fun retain(onArc: Set<UUID>) { walks.keys.retainAll(onArc) }

    private class Walk(var least: Double, var since: Long, var failedAt: Long? = null)

    companion object {
        const val PROGRESS = 0.08726646259971647
        /**
         * 15 * 20 = 300 ticks.
         */
        const val STALL_TICKS = 15L * 20L
    }
}

package com.ixrenex.squad.combat

import java.util.HashMap
import java.util.UUID

/**
 * How long the squad has been watching each thing, and whether they have decided that what they are
 * watching is an enemy.
 *
 * **Seconds observed, not seconds ticked.** The time since the last sweep is measured off the world
 * clock and credited, so the rate of recognition does not depend on how often the evaluator looks.
 *
 * **Capped per step.** One sweep credits at most [MAX_STEP_TICKS] of watching, so a long gap between
 * sweeps is not counted as watching.
 *
 * **Decayed while unseen, not erased.** A target no sweep looks at loses observation at the rate it
 * accrues and is dropped once it reaches zero. A target seen again before then resumes on the carried
 * total.
 */
class SpottingProgress {

    /**
     * tick is the world tick that observation has been credited up to.
     */
    private class Entry(var seconds: Double, var tick: Long)

    private val entries = HashMap<UUID, Entry>()

    /** Credit observation up to [now] and report whether [required] seconds have been reached (null → no). */
    fun advance(target: UUID, now: Long, required: Double?): Boolean {
        /**
         * A new entry is backdated, so the first sight credits 10 ticks, which is 0.5 s.
         */
        val entry = entries.getOrPut(target) { Entry(0.0, now - FIRST_SIGHT_TICKS) }
        /**
         * A clock that goes backwards credits nothing, and a gap of 100 ticks credits only 40,
         * which is 2 s.
         */
        val observed = (now - entry.tick).coerceIn(0L, MAX_STEP_TICKS)
        entry.seconds += observed / TICKS_PER_SECOND
        entry.tick = now
        /**
         * A null requirement never reports recognition.
         */
        return required != null && entry.seconds >= required
    }

    /**
     * End a sweep at [now]: every target not credited up to [now] loses observation at the rate it
     * accrues, and those left with none are forgotten.
     */
    fun endScan(now: Long) {
        entries.values.removeIf { entry ->
            if (entry.tick < now) {
                // Decay is not capped: 100 unseen ticks remove 5 s.
                entry.seconds -= (now - entry.tick).coerceAtLeast(0L) / TICKS_PER_SECOND
                // Moving tick forward means the next sweep decays only the new gap.
                entry.tick = now
            }
            entry.seconds <= 0.0
        }
    }

    /** A reported contact counts as fully observed. */
    fun fill(target: UUID, now: Long) {
        // Replaces any carried total with 60 s, which is 1200 ticks of watching.
        entries[target] = Entry(FILLED_SECONDS, now)
    }

    fun seconds(target: UUID): Double = entries[target]?.seconds ?: 0.0

    companion object {
        private const val FILLED_SECONDS = 60.0
        private const val TICKS_PER_SECOND = 20.0

        /** The most observation one sweep may credit to anything it has not watched since the last. */
        private const val MAX_STEP_TICKS = 40L

        /** Observation credited on the first sight of a target. */
        const val FIRST_SIGHT_TICKS = 10L
    }
}

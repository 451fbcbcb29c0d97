/*
 * Decides from tick stamps whether a squad contact is known to one member. It must have been seen
 * within 200 ticks. Unless he saw it himself, it must also have been first seen at least 20 ticks
 * ago.
 */
package com.ixrenex.squad.combat

/**
 * Whether a squad contact counts as known to a member: seen recently enough, and either seen by
 * the member himself or reported long enough ago for word to have reached him.
 */
object SquadKnowledge {
    /** A contact is remembered this long after it was last seen, as in the squad's contact memory. */
    private const val MEMORY_TICKS = 200L

    /** Ticks before a contact the member did not see himself is passed on to him. */
    private const val WORD_TICKS = 20L

    /**
     * A null stamp means never seen, so the contact is unknown. Example: now 130, seen at 100,
     * first seen at 115, not by himself: 15 ticks is short of 20, so false.
     */
    fun known(seenAt: Long?, firstSeenAt: Long?, now: Long, seenBySelf: Boolean): Boolean {
        if (seenAt == null || firstSeenAt == null) return false
        if (now - seenAt > MEMORY_TICKS) return false
        return seenBySelf || now - firstSeenAt >= WORD_TICKS
    }
}

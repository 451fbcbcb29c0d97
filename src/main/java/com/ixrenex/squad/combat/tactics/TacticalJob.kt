/*
 * Lists the purposes a position task can serve and groups them into sets that callers test
 * membership against. Only ADVANCE runs toward its anchor. ADVANCE also counts as a firing
 * position alongside the three fire-support jobs.
 */
package com.ixrenex.squad.combat.tactics

/** What a member's position task is for; it decides how a post is searched and when it is settled. */
enum class TacticalJob {
    ADVANCE, ANTI_ARMOUR, COVER, OBSERVE, OVERWATCH, RESERVE, SEARCH, WAIT;

    /**
     * The sets overlap, so a job can pass more than one membership test: ADVANCE is in both
     * RUNNING and FIRING_POSITIONS.
     */
    companion object {
        /** Jobs that run toward the anchor. */
        val RUNNING: Set<TacticalJob> = setOf(ADVANCE)

        /** Jobs that give fire from their post; their goal is the post itself. */
        val FIRE_SUPPORT: Set<TacticalJob> = setOf(COVER, OVERWATCH, ANTI_ARMOUR)

        /** Jobs whose post is a firing post, settled by the firing-post arrival test. */
        val FIRING_POSITIONS: Set<TacticalJob> = setOf(COVER, OVERWATCH, ANTI_ARMOUR, ADVANCE)
    }
}

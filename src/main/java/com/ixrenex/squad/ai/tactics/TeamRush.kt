package com.ixrenex.squad.ai.tactics

/**
 * How a team's movers advance. TeamRushes holds the rules for each.
 */
enum class TeamRush {
    /** The whole team moves together. */
    TOGETHER,

    /**
     * The movers split into pairs whose members cover each other.
     *
     * Needs at least two movers.
     */
    PAIRS,
}

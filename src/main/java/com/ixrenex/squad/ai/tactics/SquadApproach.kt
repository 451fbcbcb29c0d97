package com.ixrenex.squad.ai.tactics

/**
 * How the squad closes on a position.
 *
 * [FLANK] comes in from one side; [FRONTAL] goes straight on.
 */
enum class SquadApproach {
    /**
     * methodId is the lowercased name, so renaming an entry changes its id.
     */
    FLANK,
    FRONTAL,
}

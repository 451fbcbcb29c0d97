package com.ixrenex.squad.ai.tactics

/** Where a strike point came from. */
enum class StrikeSource {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes any sorting by source.
     */
    FOCUS,
    OBJECTIVE,
    TEAM,
    SPOTTED,
    REPORTED,
}

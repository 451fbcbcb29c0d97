package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

/** A move of [Engage]; [endsOn] is the fact whose turning false ends it, if any. */
enum class EngageMove(val endsOn: FactKey<Boolean>? = null) {
    /**
     * Moves without an endsOn fact end only when a later unit begins.
     */
    KEEP_AWAY,
    RETURN_TO_AREA(TacticalFacts.OUTSIDE_AREA),
    SIDESTEP(TacticalFacts.LANE_BLOCKED_ALLY),
    RESEARCH_SPOT(TacticalFacts.LANE_BLOCKED_HULL),
    OPEN_FIRE(TacticalFacts.OPENING_DUE),
    FOLIAGE_FIRE(TacticalFacts.FOLIAGE_FIRE_DUE),
    ADVANCE_FROM_POST,
    CLOSE_IN,
    JOIN_FIRE,
    HOLD_SPOT,
}

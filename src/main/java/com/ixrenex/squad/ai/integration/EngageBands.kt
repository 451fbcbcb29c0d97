package com.ixrenex.squad.ai.integration

/**
 * Latched distance-band flags, written by [EngageFacts.observe] and read by the executing move.
 */
internal class EngageBands {
    /**
     * Each flag keeps its value while the distance is within 2 blocks past its limit.
     */
    var inReach = false
    var outside = false
    var keepAway = false
}

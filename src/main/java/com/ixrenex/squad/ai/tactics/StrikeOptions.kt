package com.ixrenex.squad.ai.tactics

/** The strike candidates on offer, one [StrikePoint] per [StrikeSource]. */
data class StrikeOptions(
    val bySource: Map<StrikeSource, StrikePoint>,
) {
    /**
     * Shared empty instance; no source offers any strike point.
     */
    companion object {
        /** No strike candidates at all. */
        val NONE: StrikeOptions = StrikeOptions(emptyMap())
    }
}

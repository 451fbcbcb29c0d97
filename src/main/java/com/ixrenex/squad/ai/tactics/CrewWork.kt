package com.ixrenex.squad.ai.tactics

/**
 * What a crewman does, as carried by a [CrewDuty].
 */
enum class CrewWork {
    /**
     * Reordering these entries changes their ordinals and how they compare.
     */
    OPERATE,

    LOAD,

    DISPLACE,

    FOLLOW,

    FETCH_SHELLS,

    TAKE_TUBE,

    RESERVE,
}

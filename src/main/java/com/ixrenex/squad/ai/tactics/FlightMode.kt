package com.ixrenex.squad.ai.tactics

/**
 * What the flight is doing.
 */
enum class FlightMode {
    /**
     * Declaration order fixes each constant's ordinal and its compareTo result.
     */
    RETIRE,
    LAND,
    ORBIT,
    STANDOFF,
    HOLD_CONTACT,
    LOITER,
}

package com.ixrenex.squad.ai.tactics

/** Why the operator didn't fly. */
enum class DroneHold {
    /** Nothing held. */
    NONE,
    /**
     * Every value other than NONE names a reason no drone flew.
     */
    RETREAT,
    NO_DRONES,
    COOLDOWN,
    THREAT,
    BUSY,
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

object DroneFacts {
    /**
     * Uses the boxed java.lang.Boolean class, the runtime type of a stored Boolean value.
     */
    val AIRBORNE: FactKey<Boolean> = FactKey("drone.airborne", Boolean::class.javaObjectType)
    /** Where the operator's drone holds. */
    val FLYING: FactKey<StrikePoint> = FactKey("drone.flying", StrikePoint::class.java)
    /** Why no drone is up. */
    val HOLD: FactKey<DroneHold> = FactKey("drone.hold", DroneHold::class.java)
    val OPTIONS: FactKey<StrikeOptions> = FactKey("drone.options", StrikeOptions::class.java)
}

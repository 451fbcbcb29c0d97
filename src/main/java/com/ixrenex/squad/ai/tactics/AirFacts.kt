/*
 * Defines typed planner fact keys, each pairing a dotted string name with the Java class of its
 * value, so facts about an air unit can be stored and read by type.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey
import java.util.UUID

// Fact keys used by the air tactical domain.

object AirFacts {
    val AIRFRAME: FactKey<Airframe> = FactKey("air.airframe", Airframe::class.java)
    /**
     * Boolean keys use javaObjectType, the boxed java.lang.Boolean class, because
     * Boolean::class.java would give the primitive boolean class.
     */
    val FIT: FactKey<Boolean> = FactKey("air.fit", Boolean::class.javaObjectType)
    val ORDER: FactKey<AirOrder> = FactKey("air.order", AirOrder::class.java)
    val HAS_OBJECTIVE: FactKey<Boolean> = FactKey("air.has_objective", Boolean::class.javaObjectType)
    val TARGET: FactKey<UUID> = FactKey("air.target", UUID::class.java)
    val IN_CONTACT: FactKey<Boolean> = FactKey("air.in_contact", Boolean::class.javaObjectType)
    val MET_ENEMY: FactKey<Boolean> = FactKey("air.met_enemy", Boolean::class.javaObjectType)
    val ABOARD: FactKey<Boolean> = FactKey("air.aboard", Boolean::class.javaObjectType)
}

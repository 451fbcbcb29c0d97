package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.FactKey

/** Fact keys about supply runs. */
object SupplyFacts {
    /** Where the committed supply trip goes. */
    val TRIP: FactKey<Point3> = FactKey("supply.trip", Point3::class.java)

    /** Set when the trip's supply point was found empty. */
    val EMPTY: FactKey<Boolean> = FactKey("supply.empty", Boolean::class.javaObjectType)
}

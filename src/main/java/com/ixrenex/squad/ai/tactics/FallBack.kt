package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

/**
 * Pull back to [point]. **[toSupply]** says the trip is really to a supply point.
 */
data class FallBack(val point: Point3, val toSupply: Boolean)

/*
 * Holds a tank's fact keys: ESCORTED carries EscortedSquads, the others Booleans.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

/** The fact keys of a tank. */
object TankFacts {
    val ESCORTED = FactKey("tank.escorted", EscortedSquads::class.java)

    /**
     * Shares its property name with TacticalFacts.ENGAGED, but its string differs.
     */
    val ENGAGED = FactKey("tank.engaged", Boolean::class.javaObjectType)
    val AT_WHEEL = FactKey("tank.at_wheel", Boolean::class.javaObjectType)
}

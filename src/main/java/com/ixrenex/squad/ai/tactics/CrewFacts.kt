/*
 * Declares typed fact keys under a shared "crew." name prefix, each binding a string name to the
 * class its value must have.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.FactKey

object CrewFacts {
    val TUBE: FactKey<TubeState> = FactKey("crew.tube", TubeState::class.java)
    /**
     * Boolean::class.javaObjectType gives java.lang.Boolean, not the primitive boolean class, so
     * the key's class matches boxed fact values.
     */
    val FREE_TUBE: FactKey<Boolean> = FactKey("crew.free_tube", Boolean::class.javaObjectType)
    val RELOCATE: FactKey<Boolean> = FactKey("crew.relocate", Boolean::class.javaObjectType)
    val RELOCATION: FactKey<Point3> = FactKey("crew.relocation", Point3::class.java)
    val OUT_OF_REACH: FactKey<Boolean> = FactKey("crew.out_of_reach", Boolean::class.javaObjectType)
    val REACH_POINT: FactKey<Point3> = FactKey("crew.reach_point", Point3::class.java)
    val SHELLS_OUT: FactKey<Boolean> = FactKey("crew.shells_out", Boolean::class.javaObjectType)
    val FIRE: FactKey<FireTarget> = FactKey("crew.fire", FireTarget::class.java)
    val OPERATOR: FactKey<AgentId> = FactKey("crew.operator", AgentId::class.java)
    val FREE: FactKey<Boolean> = FactKey("crew.free", Boolean::class.javaObjectType)
    val THREATENED: FactKey<Boolean> = FactKey("crew.threatened", Boolean::class.javaObjectType)
}

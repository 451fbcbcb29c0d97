package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import java.util.UUID

/**
 * One NPC's ask, as the resolver sees it.
 *
 * [anchor] is the post the duty holds; [focus] is what the agent is facing, if anything.
 */
data class PositionIntent(
    val actor: AgentId,
    val duty: CombatDuty,
    val origin: Point3,
    val anchor: Point3,
    val focus: Point3?,
    val requireCover: Boolean = false,
    val requireShelter: Boolean = false,
    // Lowest acceptable stance height; null when none is imposed.
    val minimumHeight: Double? = null,
    // How much an exposed view of the focus costs; must be finite and non-negative.
    val exposureWeight: Double = 1.0,
    // Where a stance must be able to see; null when there is no such point.
    val inspection: Point3? = null,
    // Weight given to elevation; must be finite and non-negative.
    val elevationWeight: Double = 0.0,
    val assault: Boolean = false,
    // Required stand-off distance.
    val standoff: Double = 0.0,
    val sightClearance: Double? = null,
    // The player ordered this agent.
    val ordered: Boolean = false,
    val hold: Boolean = false,
    val legs: Boolean = false,
    val coveredBy: Set<UUID> = emptySet(),
    val armour: ArmourContact? = null,
    val holdFeet: Boolean = false,
    val spread: Boolean = false,
    val roofed: Boolean = false
) {
    /**
     * Any failed check throws IllegalArgumentException, so an invalid intent is never built.
     */
    init {
        // Only NPC-level agents may submit an intent; any other level is rejected here.
        require(actor.level == AgentLevel.NPC)
        // isFinite rules out NaN and both infinities; the comparison alone would still let
        // positive infinity through.
        require(exposureWeight.isFinite() && exposureWeight >= 0.0)
        // Same bounds as the exposure weight: zero is allowed, while NaN, infinity and negatives
        // are not.
        require(elevationWeight.isFinite() && elevationWeight >= 0.0)
    }

    // A held need still commands movement when the hold keeps the feet in place.
    val commandsMovement: Boolean get() = duty.commandsMovement && (!hold || holdFeet)

    // Only a non-assault move leg with something to face bounds toward it.
    val boundsByLegs: Boolean get() = legs && duty == CombatDuty.MOVE && !assault && focus != null
}

/*
 * A snapshot of one squad's combat state, held as flags, fractions and counts, together with a
 * SquadAssessment.
 */
package com.ixrenex.squad.ai.tactics

/**
 * Only the first seven fields must be given. copy() keeps the current underFire even when incoming
 * is changed, because the default is applied only at construction.
 */
data class CombatSituation(
    val contact: Boolean,
    val offensive: Boolean,
    val higherEnemy: Boolean,
    val incoming: Boolean,
    val readyFraction: Double,
    val lossFraction: Double,
    val continuation: Boolean,
    val reinforced: Boolean = false,
    val movers: Int = 0,
    val movingTeams: Int = 0,
    val flanking: Boolean = false,
    val scattered: Boolean = false,
    val gathered: Boolean = false,
    val regrouping: Boolean = false,
    val regroupSpent: Boolean = false,
    // Defaults to whether fire is incoming.
    val underFire: Boolean = incoming,
    val retreating: Boolean = false,
    val coverStalled: Boolean = false,
    val assessment: SquadAssessment = SquadAssessment()
)

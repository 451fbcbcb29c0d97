/*
 * Decides whether a combat situation permits a strategy, scores it there, and reshapes position
 * intents using squad shaping.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.UtilityScore

interface SquadStrategy {
    val reason: String

    fun allowed(situation: CombatSituation): Boolean

    fun score(situation: CombatSituation): UtilityScore

    fun shape(intent: PositionIntent, shaping: SquadShaping): PositionIntent
}

package com.ixrenex.squad.combat

/**
 * A goal that can report whether it hunts players.
 */
interface PlayerHuntingGoal {
    fun ixrenexHuntsPlayers(): Boolean
}

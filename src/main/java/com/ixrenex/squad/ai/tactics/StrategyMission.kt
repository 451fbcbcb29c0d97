/*
 * Pairs a squad mission with a combat strategy.
 */
package com.ixrenex.squad.ai.tactics

data class StrategyMission(val mission: SquadMission, val strategy: CombatStrategy)

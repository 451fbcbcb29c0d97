/*
 * Scales a turret weapon's base spread by the gunner's rank, widening it as rank falls.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.NpcRank

/** Spread of NPC turret gunners, scaled by rank. */
object TurretGunnerAccuracy {
    fun spread(weaponSpread: Double, rank: NpcRank): Double {
        val rankMultiplier = when (rank) {
            NpcRank.ELITE -> 1.50
            NpcRank.VETERAN -> 2.00
            NpcRank.REGULAR -> 2.75
            NpcRank.RECRUIT -> 4.00
        }
        // E.g. base 0.5: recruit 2.0, elite 0.75.
        return weaponSpread * rankMultiplier
    }
}

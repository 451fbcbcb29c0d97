package com.ixrenex.squad.team

import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.monster.Enemy

/** Sides on the battlefield: the scoreboard team an entity is on names its faction. */
object SquadTeams {
    /** The faction named by [entity]'s team, or null when it is on none or on another team. */
    fun factionOf(entity: Entity): SquadFaction? {
        val team = entity.team?.name ?: return null
        return SquadFaction.entries.firstOrNull { it.name.equals(team, ignoreCase = true) }
    }

    /**
     * Two sides are hostile when they are of different factions; without a faction, a monster is
     * hostile to everything that is not one.
     */
    fun isHostile(a: Entity, b: Entity): Boolean {
        if (a === b) return false
        val sideA = factionOf(a)
        val sideB = factionOf(b)
        if (sideA != null && sideB != null) return sideA != sideB
        return (a is Enemy) != (b is Enemy)
    }
}

/*
 * Works out which faction an entity fights for and whether two entities are hostile. factionOf
 * reads the scoreboard team, then the NPC's spawn faction, then the side of a vehicle's first
 * passenger. sideOf adds a player's chosen faction, taken from a registry cached until clearCache.
 * isHostile compares sides through Diplomacy and otherwise falls back to the monster interface.
 */
package com.ixrenex.squad.team

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.monster.Enemy

/** Sides on the battlefield: the scoreboard team an entity is on names its faction. */
object SquadTeams {
    /**
     * The faction named by [entity]'s team, or else the side a soldier was raised for, or the side
     * of the man at a crewed vehicle's wheel.
     */
    fun factionOf(entity: Entity): SquadFaction? {
        val team = entity.team?.name
        // Team names match faction names regardless of case, so a team named "red" gives RED. A
        // vehicle takes its first passenger's side through sideOf, so a player at the wheel lends
        // it his chosen faction.
        return SquadFaction.entries.firstOrNull { it.name.equals(team, ignoreCase = true) } ?: (entity as? NpcEntity)?.spawnFaction
            ?: entity.firstPassenger?.takeIf { Ports.vehicles.isVehicle(entity) }?.let(::sideOf)
    }

    /**
     * Two sides are hostile when they are of factions that are not allied; without a faction, a
     * monster is hostile to everything that is not one.
     */
    fun isHostile(a: Entity, b: Entity): Boolean {
        // An entity is never hostile to itself.
        if (a === b) return false
        val sideA = sideOf(a)
        val sideB = sideOf(b)
        if (sideA != null && sideB != null) return !Diplomacy.allied(sideA, sideB)
        // When either side is unknown, only being a monster counts: a monster and a non-monster
        // are hostile, while two monsters or two non-monsters are not.
        return (a is Enemy) != (b is Enemy)
    }

    /** The server's player factions, looked up once per session. */
    private var playerFactions: PlayerFactionRegistry? = null

    /**
     * The side [entity] fights for: its team's faction, or else the side an NPC was raised for or
     * the faction a player chose.
     */
    fun sideOf(entity: Entity): SquadFaction? = factionOf(entity) ?: when (entity) {
        is Player -> (entity.level() as? ServerLevel)?.let { level ->
            (playerFactions ?: PlayerFactionRegistry.get(level.server).also { playerFactions = it })[entity.uuid]
        }
        else -> null
    }

    /** Whether [b] fights for the same side as [a]. */
    fun sameSide(a: NpcEntity, b: LivingEntity): Boolean = sideOf(a)?.let { it == sideOf(b) } == true

    /** Forgets the stopped server's lookups. */
    fun clearCache() {
        // The cached registry belongs to one server, so it has to be dropped when that server
        // stops.
        playerFactions = null
    }
}

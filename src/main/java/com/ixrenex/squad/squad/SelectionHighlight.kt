/*
 * Every 10 ticks, gathers the living loaded members of all players' selected squads, turns off the
 * glow of men lit last run but no longer wanted, turns it on for the wanted ones, and keeps the
 * wanted set as lit for the next run.
 */
package com.ixrenex.squad.squad

import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import java.util.UUID

/**
 * Makes the loaded members of every online player's selected squads glow, and stops the glow of
 * men whose squad is no longer selected.
 */
object SelectionHighlight {
    private const val INTERVAL_TICKS = 10

    /** The men this highlight made glow. */
    private val lit = HashMap<UUID, Entity>()

    fun tick(server: MinecraftServer) {
        if (server.tickCount % INTERVAL_TICKS != 0) return
        // Keyed by member id, so a man in squads selected by several players is counted once.
        val wanted = HashMap<UUID, Entity>()
        for (player in server.playerList.players) {
            for (squadId in SquadSelection.of(player.uuid)) {
                val squad = SquadManager.get(server, squadId) ?: continue
                squad.members.forEach { id -> SquadManager.findEntity(server, id)?.takeIf { it.isAlive }?.let { wanted[id] = it } }
            }
        }
        lit.filterKeys { it !in wanted }.values.forEach { it.setGlowingTag(false) }
        wanted.values.forEach { it.setGlowingTag(true) }
        lit.clear()
        lit.putAll(wanted)
    }
}

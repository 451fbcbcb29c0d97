/*
 * Keeps, for each player id, the set of squads he has selected, in the order he picked them.
 * Nothing is saved. clear drops one player's entry and clearAll drops them all.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import java.util.UUID

/** The squads each player has selected with the squad tool, by player id; held in memory only. */
object SquadSelection {
    private val selected = HashMap<UUID, LinkedHashSet<UUID>>()

    /** The squads [player] has selected, in the order he picked them. */
    fun of(player: UUID): Set<UUID> = selected[player] ?: emptySet()

    /** Adds [squad] to what [player] has selected. */
    fun select(player: UUID, squad: UUID) {
        selected.getOrPut(player) { LinkedHashSet() }.add(squad)
    }

    fun clear(player: UUID) {
        // The log line is written only when the player actually had a selection, so clearing an
        // empty one is silent.
        if (selected.remove(player) != null) DebugFlags.log(LogGroup.ORDER, "[squad] event=selection_dropped player={}", player)
    }

    fun clearAll() {
        selected.clear()
    }
}

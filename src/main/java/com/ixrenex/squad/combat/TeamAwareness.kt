/*
 * Pools contact sightings per faction. seen stamps a contact's last-seen tick. knownContacts
 * prunes entries older than 200 ticks and returns a copy of the rest. forget removes a contact
 * from every faction.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.SquadFaction
import java.util.UUID

/**
 * The contacts known to a whole side: a contact any squad of the side observes is known to every
 * squad of it until it has gone unseen for a while.
 */
object TeamAwareness {
    /** Ticks a contact stays known after it was last seen. */
    private const val MEMORY_TICKS = 200L

    /**
     * Last tick each contact was seen, per faction. Only knownContacts prunes it.
     */
    private val known = HashMap<SquadFaction, HashMap<UUID, Long>>()

    /** Records that [faction] saw contact [id] at game time [now]; fed by the squads' observations. */
    fun seen(faction: SquadFaction, id: UUID, now: Long) {
        known.getOrPut(faction) { HashMap() }[id] = now
    }

    fun knownContacts(faction: SquadFaction, now: Long): Set<UUID> {
        val contacts = known[faction] ?: return emptySet()
        // Pruning happens on read. A contact seen at 100 is still kept at tick 300 and gone at
        // 301.
        contacts.values.removeIf { now - it > MEMORY_TICKS }
        // Returns a copy, so callers can hold the set while seen keeps writing.
        return contacts.keys.toSet()
    }

    /** Drops [id] from every side's knowledge. */
    fun forget(id: UUID) {
        known.values.forEach { it.remove(id) }
    }

    fun clearAll() {
        known.clear()
    }
}

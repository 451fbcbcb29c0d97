package com.ixrenex.squad.ai.integration

import java.util.UUID

/**
 * Per-squad memory of the preparation currently under way, identified by its
 * key: the partnered decision is taken once per key, and the shot count is
 * kept alongside it.
 */
class PreparationLedger {
    private class Entry(val key: String, val partnered: Boolean, var shots: Int = 0)

    /**
     * This holds one entry per squad. A new key replaces it, which redraws partnered and resets
     * shots to 0.
     */
    private val entries = HashMap<UUID, Entry>()

    /**
     * Whether this preparation is partnered. Drawn once per preparation key and
     * held while that key stays the squad's current one.
     */
    fun partnered(squad: UUID, key: String, partners: () -> Boolean): Boolean =
        entry(squad, key, partners).partnered

    /** Shots already fired by this squad for this preparation key. */
    fun shots(squad: UUID, key: String): Int = entries[squad]?.takeIf { it.key == key }?.shots ?: 0

    fun fired(squad: UUID, key: String) {
        // A shot counts only when the squad's current entry has this key. Before partnered()
        // creates it, or for a superseded key, the shot is not recorded.
        entries[squad]?.takeIf { it.key == key }?.shots = (entries[squad]?.takeIf { it.key == key }?.shots ?: 0) + 1
    }

    private fun entry(squad: UUID, key: String, partners: () -> Boolean): Entry {
        val existing = entries[squad]
        if (existing != null && existing.key == key) return existing
        // partners() runs only when the key changes, so the draw is not repeated within one
        // preparation.
        return Entry(key, partners()).also { entries[squad] = it }
    }
}

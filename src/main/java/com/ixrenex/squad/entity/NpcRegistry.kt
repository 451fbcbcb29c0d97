/*
 * Keeps, for each level, an insertion-ordered set of the NPCs in it. add and remove must be called
 * as each NPC joins and leaves its level, all hands out a snapshot, and clearAll empties every
 * level at once.
 */
package com.ixrenex.squad.entity

import net.minecraft.world.level.Level

/**
 * The NPCs present in each level, kept as they are added to and removed from it, so rules can
 * walk them without a box query over the level.
 */
object NpcRegistry {
    private val byLevel = HashMap<Level, LinkedHashSet<NpcEntity>>()

    fun add(npc: NpcEntity) {
        byLevel.getOrPut(npc.level()) { LinkedHashSet() }.add(npc)
    }

    fun remove(npc: NpcEntity) {
        val present = byLevel[npc.level()] ?: return
        present.remove(npc)
        // A level whose last NPC has gone is dropped from the map, so all then returns the empty
        // list.
        if (present.isEmpty()) byLevel.remove(npc.level())
    }

    /** A copy, so callers may add or remove NPCs while walking it. */
    fun all(level: Level): List<NpcEntity> = byLevel[level]?.toList() ?: emptyList()

    fun clearAll() {
        byLevel.clear()
    }
}

package com.ixrenex.squad.entity

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import java.util.IdentityHashMap
import java.util.LinkedHashSet

/**
 * Per-level entity registries maintained by [EntityIndexEvents] —
 * entities join on `EntityJoinLevelEvent` and leave on
 * `EntityLeaveLevelEvent`. Only entities accepted by [accepts] in a
 * server level are tracked.
 *
 * Members keep insertion order.
 */
open class EntityIndex(private val accepts: (Entity) -> Boolean) {
    /**
     * Keyed by identity, so each ServerLevel instance gets its own set regardless of equals().
     */
    private val byLevel = IdentityHashMap<ServerLevel, LinkedHashSet<Entity>>()

    fun join(entity: Entity, level: Level) {
        if (!accepts(entity)) return
        // Client levels are skipped, so only server-level entities are ever stored.
        val server = level as? ServerLevel ?: return
        // A repeated join is a no-op and keeps the entity's original position.
        byLevel.getOrPut(server) { LinkedHashSet() }.add(entity)
    }

    fun leave(entity: Entity, level: Level) {
        val server = level as? ServerLevel ?: return
        val set = byLevel[server] ?: return
        set.remove(entity)
        // Empty sets are dropped, so only levels with members stay mapped; all() then returns an
        // empty list.
        if (set.isEmpty()) byLevel.remove(server)
    }

    /** All tracked entities in [level] (insertion order, oldest first). */
    fun all(level: ServerLevel): Collection<Entity> = byLevel[level] ?: emptyList()

    /**
     * Drop every tracked entity in every level.
     */
    fun clearAll() {
        byLevel.clear()
    }
}

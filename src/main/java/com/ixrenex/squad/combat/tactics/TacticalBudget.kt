/*
 * Keeps one TacticalPathBudget per server level, so every NPC on a level shares a single path
 * allowance. The map is weak, so a level can be collected once nothing else holds it. path asks
 * that budget for a grant, and measure charges elapsed nanoseconds of work against it.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import java.util.WeakHashMap

object TacticalBudget {
    private val worlds = WeakHashMap<ServerLevel, TacticalPathBudget>()

    fun path(entity: NpcEntity): Boolean {
        // NPCs outside a server level are never granted a path.
        val level = entity.level() as? ServerLevel ?: return false
        val budget = worlds.getOrPut(level) { TacticalPathBudget() }
        val waited = budget.waited(entity.uuid, level.gameTime)
        val granted = budget.acquire(entity.uuid, level.gameTime)
        // A grant is logged only when the NPC had waited at least 20 ticks.
        if (granted && waited >= 20L) {
            DebugFlags.log(
                LogGroup.PATH,
                "[tactics] {} event=path_budget_granted waited={} queued={}",
                entity.uuid,
                waited,
                budget.waitingCount,
            )
        }
        return granted
    }

    // Runs the operation and charges its elapsed time to the level's path budget.
    internal fun <T> measure(entity: NpcEntity, operation: () -> T): T {
        // Off a server level the operation still runs, but nothing is charged.
        val level = entity.level() as? ServerLevel ?: return operation()
        val started = System.nanoTime()
        try {
            return operation()
        } finally {
            // Charging sits in finally, so the time is counted even when the operation throws.
            val budget = worlds.getOrPut(level) { TacticalPathBudget() }
            budget.charge(level.gameTime, System.nanoTime() - started)
        }
    }
}

package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import java.util.WeakHashMap

/** Per-world raycast budget shared by bounded NPC searches. Searches must not nest; only one
 *  search holds the active budget at a time. */
object TickBudget {
    /**
     * Weak keys let an unloaded world's budget be collected without explicit removal.
     */
    private val worlds = WeakHashMap<ServerLevel, RaycastWorkBudget>()
    private var active: RaycastWorkBudget? = null

    /** Runs [operation] once this `(entity, work)` gets a turn; null while it is deferred. */
    fun <T> attempt(entity: NpcEntity, work: Work, operation: () -> T): SearchResult<T>? =
        search(entity, work, null) { SearchResult(operation()) }

    /** Returns `deferred` until this `(entity, work)` receives a turn. After [operation] runs,
     *  [unfinished] decides whether the turn is kept when it is released. */
    fun <T> search(
        entity: NpcEntity,
        work: Work,
        deferred: T,
        unfinished: (T) -> Boolean = { false },
        operation: () -> T,
    ): T {
        val level = entity.level() as? ServerLevel ?: return deferred
        // A nested search would overwrite active and clear it on exit, leaving the outer search's
        // raycasts uncharged.
        check(active == null) { "Raycast searches must not nest" }
        val budget = worlds.getOrPut(level) { RaycastWorkBudget() }
        val key = RaycastWorkBudget.Key(entity.uuid, work)
        val time = level.gameTime
        val waited = budget.waited(key, time)
        if (!budget.acquire(key, time)) return deferred
        // Only waits of 20 ticks or more are logged.
        if (waited >= 20L) DebugFlags.log(LogGroup.PATH, "[tactics] {} event=ray_budget_granted work={} waited={} queued={}",
            entity.uuid, work, waited, budget.waitingCount)
        active = budget
        var keep = false
        return try {
            // keep is set only when operation returns; if it throws, the turn is released with
            // keep false.
            operation().also { keep = unfinished(it) }
        } finally {
            active = null
            budget.release(key, keep)
        }
    }

    /**
     * Outside a search there is no budget, so raycasts are always allowed.
     */
    fun hasRaycasts(level: ServerLevel): Boolean = active?.available(level.gameTime) ?: true

    /** Charges one raycast against the currently running search, if any. */
    fun chargeRaycast(level: ServerLevel) {
        active?.charge(level.gameTime)
    }

    enum class Work { POSITIONS, LOCAL_FIRE, COVER }

    /** Value of a completed bounded search. */
    data class SearchResult<T>(val value: T)
}

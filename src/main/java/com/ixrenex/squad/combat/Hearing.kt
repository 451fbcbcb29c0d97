/*
 * Spreads gunfire as an alarm. Each reported shot reaches every living NPC within 64 blocks of the
 * shot who is hostile to the shooter, and NativeTactics passes the alarm on. Reports are throttled
 * to one per shooter per second of game time, using a shared map that is trimmed once it holds
 * more than 256 shooters.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Gunfire being audible: a shot makes the hostile NPCs within earshot raise an alarm at its
 * source, which their squad's scouts then go and check.
 */
object Hearing {
    /** How far a shot carries, in blocks. */
    const val RADIUS = 64.0

    /** At most one report per shooter per second. */
    private const val INTERVAL_TICKS = 20L

    /** Bound on per-shooter bookkeeping before stale entries are purged. */
    private const val KEPT = 256

    private val last = HashMap<UUID, Long>()

    /** Reports a shot fired by [source] at [at] to the NPCs hostile to it within [RADIUS]. */
    fun gunfire(level: ServerLevel, source: Entity, at: Vec3) {
        val tick = level.gameTime
        // A shooter with no entry counts as having fired 20 ticks ago, so his first shot goes
        // through. A report at tick 100 mutes the next one until tick 120.
        if (tick - (last[source.uuid] ?: -INTERVAL_TICKS) < INTERVAL_TICKS) return
        last[source.uuid] = tick
        // Only entries older than the interval are dropped, and only once the map is over its
        // bound.
        if (last.size > KEPT) last.entries.removeIf { tick - it.value > INTERVAL_TICKS }
        var heard = 0
        for (npc in NpcRegistry.all(level)) {
            if (npc === source || !npc.isAlive) continue
            // Distance is measured from the shot's spot, not from the shooter.
            if (npc.position().distanceToSqr(at) > RADIUS * RADIUS) continue
            if (!SquadTeams.isHostile(npc, source)) continue
            heard++
            NativeTactics.heard(npc, at)
        }
        if (heard > 0) DebugFlags.log(LogGroup.HEARING, "shot of {} heard by {} within {}", source.uuid, heard, RADIUS)
    }

    fun clearAll() = last.clear()
}

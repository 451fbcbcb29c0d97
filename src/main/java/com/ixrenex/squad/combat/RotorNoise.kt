package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import java.util.HashMap
import java.util.UUID

/**
 * The rotor being audible: a flying helicopter makes hostile NPCs nearby wary of its position.
 */
object RotorNoise {

    /** How far the rotor carries, in blocks. */
    const val RADIUS = 96.0

    /** At most one report per airframe per second. */
    private const val INTERVAL_TICKS = 20L

    /** Bound on per-airframe bookkeeping before stale entries are purged. */
    private const val KEPT = 256

    private val last = HashMap<UUID, Long>()

    /**
     * Makes [heli]'s presence known to the live NPCs within [RADIUS] that are hostile to [pilot].
     * The pilot is excluded by identity, and so is anyone riding [heli].
     */
    fun heard(level: ServerLevel, heli: Entity, pilot: Entity) {
        val tick = level.gameTime
        // A missing entry counts as tick -20, so the first report always goes through. After a
        // report at tick 100, the next can come at tick 120.
        if (tick - (last[heli.uuid] ?: -INTERVAL_TICKS) < INTERVAL_TICKS) return
        last[heli.uuid] = tick
        // Only entries older than one interval are purged, and those could no longer block a
        // report anyway.
        if (last.size > KEPT) last.entries.removeIf { tick - it.value > INTERVAL_TICKS }

        val origin = heli.position()
        var heard = 0
        for (npc in NpcRegistry.all(level)) {
            // The pilot is skipped by identity before the hostility check is ever reached.
            if (npc === pilot) continue
            // Squared distances are compared, so the limit is 96² = 9216.
            if (npc.position().distanceToSqr(origin) > RADIUS * RADIUS) continue
            if (!npc.isAlive || npc.vehicle === heli) continue
            if (!SquadTeams.isHostile(npc, pilot)) continue
            heard++
            // Only NPCs without a target turn wary toward the rotor.
            if (npc.target == null) npc.becomeWary(origin)
        }
        if (heard > 0) DebugFlags.log(LogGroup.HEARING, "rotor of {} heard by {} within {}", heli.uuid, heard, RADIUS)
    }

    fun clearAll() = last.clear()
}

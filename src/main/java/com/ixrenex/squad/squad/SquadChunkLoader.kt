package com.ixrenex.squad.squad

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import java.util.IdentityHashMap

/**
 * Keeps the chunks around every loaded member of a squad forced loaded, so a squad keeps moving
 * and fighting away from the players; chunks no member needs any more are released. A squad is
 * last seen where its loaded members are.
 */
object SquadChunkLoader {
    private const val INTERVAL_TICKS = 20

    /** Chunks around a member's own that stay loaded, in each direction. */
    private const val RADIUS = 1

    /** The chunks this loader forced, per level, as (x, z). */
    private val forced = IdentityHashMap<ServerLevel, Set<Pair<Int, Int>>>()

    fun tick(server: MinecraftServer) {
        if (server.tickCount % INTERVAL_TICKS != 0) return
        for (level in server.allLevels) {
            val wanted = HashSet<Pair<Int, Int>>()
            for (owner in server.allLevels) {
                val manager = SquadManager.get(owner)
                for (squad in manager.all()) {
                    for (id in squad.members) {
                        val man = level.getEntity(id)?.takeIf { it.isAlive } ?: continue
                        squad.lastSeen = man.blockPosition()
                        squad.lastSeenDim = level.dimension()
                        manager.setDirty()
                        val cx = man.blockPosition().x shr 4
                        val cz = man.blockPosition().z shr 4
                        for (dx in -RADIUS..RADIUS) for (dz in -RADIUS..RADIUS) wanted.add(cx + dx to cz + dz)
                    }
                }
            }
            val before = forced[level].orEmpty()
            (before - wanted).forEach { (x, z) -> level.setChunkForced(x, z, false) }
            (wanted - before).forEach { (x, z) -> level.setChunkForced(x, z, true) }
            forced[level] = wanted
        }
    }

    /**
     * Releases the chunks this loader forced and forgets them. Called as the server stops, before
     * its levels save: a forced chunk is saved with its level, and a restarted loader would never
     * release it.
     */
    fun clearAll() {
        forced.forEach { (level, chunks) -> chunks.forEach { (x, z) -> level.setChunkForced(x, z, false) } }
        forced.clear()
    }
}

/*
 * Answers whether a scout within 48 blocks can see a heard spot, and caches each verdict for 20
 * ticks of game time. One map serves every scout, keyed by scout and the block holding the spot.
 * Stale entries are purged only when a fresh cast is needed, and clearAll empties the map.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Confirming a heard spot (a death or a shot) from afar: a scout who can see the ground there has
 * checked it without walking over. Each scout's look at a spot is kept for a second, so the alarm
 * check does not cast the same rays every tick.
 */
object DeathSites {
    /** Farthest a scout confirms a spot from. */
    private const val CONFIRM_RANGE = 48.0

    /** Ticks a look at a spot is kept. */
    private const val LOOK_TICKS = 20L

    private data class Look(val scout: UUID, val cell: BlockPos)

    private val looks = HashMap<Look, Pair<Long, Boolean>>()

    fun canConfirm(npc: NpcEntity, site: Vec3): Boolean {
        /**
         * Beyond 48 blocks the answer is false and nothing is cached.
         */
        if (npc.position().distanceToSqr(site) > CONFIRM_RANGE * CONFIRM_RANGE) return false
        val now = npc.level().gameTime
        val look = Look(npc.uuid, BlockPos.containing(site))
        /**
         * A verdict under 20 ticks old is returned without casting a ray.
         */
        looks[look]?.let { (at, seen) -> if (now - at < LOOK_TICKS) return seen }
        /**
         * Stale entries are purged before the insert, so the map holds only looks from the last
         * second plus the new one.
         */
        looks.entries.removeIf { now - it.value.first >= LOOK_TICKS }
        // The ground is seen when a ray from the eyes reaches just above the spot.
        val seen = DetectionSightline.visible(npc.level(), npc.eyePosition, site.add(0.0, 0.5, 0.0), npc)
        looks[look] = now to seen
        return seen
    }

    fun clearAll() {
        looks.clear()
    }
}

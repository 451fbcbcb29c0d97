/*
 * Scans a disc of radius 10 round the NPC's block, nearest columns first. It drops columns with no
 * standing ground, cells already failed and points within 4 blocks of the threat. It returns the
 * first cell left that is hidden and passes the caller's filters. usable rechecks a chosen cell
 * later without searching again.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/**
 * Cover from a threat: a standing cell near the NPC where a block stands between the threat's eye
 * and his head, nearest first.
 */
object CoverSearch {
    /** Extra tests a cover point must pass: the caller's reach and hiding rules. */
    class Filter(val reaches: (Vec3) -> Boolean = { true }, val isHidden: (Vec3) -> Boolean = { true })

    /** The nearest usable cover cell within [RADIUS], leaving out [failed]; null when there is none. */
    fun find(npc: NpcEntity, level: ServerLevel, threat: Vec3, failed: Set<BlockPos>, filter: Filter): BlockPos? {
        val origin = npc.blockPosition()
        val cells = (-RADIUS..RADIUS).flatMap { dx ->
            (-RADIUS..RADIUS).filter { dz -> dx * dx + dz * dz <= RADIUS * RADIUS }.map { dz -> origin.offset(dx, 0, dz) }
        }.sortedBy { it.distSqr(origin) }
        var probes = 0
        for (column in cells) {
            // Ground is sought from 3 blocks above his level, with a search depth of 6.
            val feet = Terrain.standableOrNull(level, column.x + 0.5, column.y + RISE.toDouble(), column.z + 0.5, RISE * 2)
                ?: continue
            val cell = BlockPos.containing(feet)
            if (cell in failed || feet.closerThan(threat, MIN_THREAT_DISTANCE)) continue
            // Only columns that got this far are counted. The 65th ends the whole search with
            // null, even though farther columns remain untried.
            if (++probes > MAX_PROBES) return null
            // The block test runs first, so the caller's filters are only asked about points
            // already screened from the threat.
            if (hidden(npc, level, threat, feet) && filter.reaches(feet) && filter.isHidden(feet)) return cell
        }
        return null
    }

    /** Whether [at] still gives [npc] standing room and cover from [threat]. */
    fun usable(npc: NpcEntity, level: ServerLevel, threat: Vec3, at: BlockPos): Boolean {
        // There is no ground search here, so the cell must give standing room at its own height.
        val feet = Terrain.standableOrNull(level, at.x + 0.5, at.y.toDouble(), at.z + 0.5, 0) ?: return false
        return hidden(npc, level, threat, feet)
    }

    /** A block stands between the threat's eye and the head of a man at [feet]. */
    private fun hidden(npc: NpcEntity, level: ServerLevel, threat: Vec3, feet: Vec3): Boolean =
        Sightline.blocked(level, threat.add(0.0, EYE, 0.0), feet.add(0.0, EYE, 0.0), npc)

    private const val RADIUS = 10
    private const val RISE = 3
    private const val MAX_PROBES = 64
    private const val MIN_THREAT_DISTANCE = 4.0
    private const val EYE = 1.5
}

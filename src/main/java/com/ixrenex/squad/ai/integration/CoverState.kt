package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.CoverFailure
import com.ixrenex.squad.ai.tactics.FireSector
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/** The NPC's current cover, its dug hole and the sector it holds against. */
internal class CoverState : PlanExecutor {
    var surface = 0
    var hole: BlockPos? = null
    var cover: BlockPos? = null
    var coverSector: FireSector? = null
    var digs = 0
    var healthAtDig = 0f
    var cycles = 0
    var failure: CoverFailure? = null

    private var fire: FireSector? = null
    private var fireFrom: Vec3? = null

    /** The bearing the position is held against, kept steady while the threat has not moved far. */
    fun fireSector(threat: Vec3): FireSector {
        val kept = fire
        val from = fireFrom
        if (kept != null && from != null &&
            Vec3(threat.x - from.x, 0.0, threat.z - from.z).length() <= 8.0
        ) {
            return kept
        }
        fireFrom = threat
        return FireSector.of(threat.x, threat.z).also { fire = it }
    }

    /**
     * A null sector never counts as sheltered. The NPC must stand on the cover cell, and the
     * sector must match the one the cover was chosen against.
     */
    fun sheltered(npc: NpcEntity, sector: FireSector?): Boolean =
        cover != null && on(npc, cover!!) && sector != null && sector == coverSector

    fun leftHole() {
        hole = null
        // The dig count belongs to the hole and restarts with the next one.
        digs = 0
    }

    companion object {
        const val ARRIVAL = 1.5
        private const val IN_CELL = 0.5

        /** Whether the NPC stands within the given cell. */
        fun on(npc: NpcEntity, cell: BlockPos): Boolean {
            val at = npc.position()
            val center = Vec3.atBottomCenterOf(cell)
            // The NPC must be within half a block of the center on x and z, and less than one
            // block off vertically.
            return abs(at.x - center.x) <= IN_CELL && abs(at.z - center.z) <= IN_CELL &&
                abs(at.y - center.y) < 1.0
        }
    }
}

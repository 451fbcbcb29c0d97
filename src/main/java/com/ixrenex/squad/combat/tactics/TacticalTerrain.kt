package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import kotlin.math.abs
import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/**
 * Reads the ground ahead of the group to steer it: a squeeze (a passable lane hemmed in by
 * walls, which the group should take single-file rather than packed shoulder to shoulder) and
 * open ground (where spreading out survives an area effect better than bunching).
 */
object TacticalTerrain {

    /**
     * Both flags stay false unless assess finds a squeeze or a clear volley.
     */
    data class Assessment(val narrow: Boolean = false, val open: Boolean = false)

    /**
     * `destination` is where the group is headed; `threat` is the threat's position, if any.
     */
    fun assess(
        level: ServerLevel,
        members: List<NpcEntity>,
        destination: Vec3?,
        threat: Vec3?,
    ): Assessment {
        /**
         * Without a destination or members there is nothing to read, so both flags are false.
         */
        if (destination == null || members.isEmpty()) return Assessment()
        /**
         * The member nearest the destination stands in for the whole group.
         */
        val lead = members.minBy { it.position().distanceToSqr(destination) }

        val forward = destination.subtract(lead.position()).multiply(1.0, 0.0, 1.0).normalize()
        /**
         * A zero vector normalizes to zero, so a lead right above or below the destination has no
         * heading.
         */
        if (forward.lengthSqr() < 0.01) return Assessment()
        /**
         * Forward turned a quarter turn in the horizontal plane; forward (1, 0, 0) gives side (0,
         * 0, 1).
         */
        val side = Vec3(-forward.z, 0.0, forward.x)
        val path = lead.navigation.path
        /**
         * Uses the next path node while the path is live, otherwise a point 4 blocks along the
         * heading.
         */
        val ahead = path?.takeIf { !it.isDone }?.getNextEntityPos(lead)
            ?: lead.position().add(forward.scale(4.0))

        // A squeeze: the lane ahead is passable but both flanks are walled.
        fun walkable(pos: Vec3): Boolean {
            val cy = BlockPos.containing(pos)
            // Never touch an unloaded chunk for terrain reads.
            if (!level.chunkSource.hasChunk(cy.x shr 4 , cy.z shr 4)) return false
            // No footing found counts as not walkable.
            val feet = Terrain.standableOrNull(level, pos.x, pos.y, pos.z, 4) ?: return false
            // Footing more than 2 blocks above or below the lane point is a step or drop, not
            // level lane.
            if (abs(feet.y - ahead.y) > 2.0) return false
            // Footing in any fluid counts as not walkable.
            if (!level.getFluidState(BlockPos.containing(feet)).isEmpty) return false
            // The lead's own box in its current pose must fit at the footing.
            return level.noCollision(lead, lead.getDimensions(lead.pose).makeBoundingBox(feet))
        }
        /**
         * Flanks are probed 2 blocks to each side of the lane point.
         */
        val laneOpen = walkable(ahead)
        /**
         * Narrow only when the lane passes and both flank probes fail.
         */
        val wallOrDropLeft = laneOpen &&
            (!walkable(ahead.add(side.scale(2.0))) && !walkable(ahead.subtract(side.scale(2.0))))
        val narrow = wallOrDropLeft

        // Open ground: when a threat is present, how many members have a clear ray to it. An
        // unobstructed volley marks the ground as open enough to spread out.
        var clear = 0
        if (threat != null) {
            val eye = threat.add(0.0, 1.5, 0.0)
            // At most three rays, and each one must fit the tick's raycast budget.
            for (member in members.take(3)) {
                if (!TickBudget.hasRaycasts(level)) break
                if (!Sightline.blocked(level, eye, member.position().add(0.0, 1.0, 0.0), member)) clear++
            }
        }
        /**
         * One member needs one clear ray; five members need two of up to three. A spent budget
         * leaves the ground not open.
         */
        val checked = min(2, members.size)
        val open = threat != null && clear >= checked

        return Assessment(narrow = narrow, open = open)
    }
}

/*
 * Derives where squad members stand around an order point. Radii grow with squad size, grid
 * offsets centre a near-square block of slots on the point, and line slots spread members across
 * or along a direction by their slot index. Every size is floored at one, so an empty squad still
 * gets usable geometry.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.sqrt

/** How a squad spreads over its order point: radii by squad size, grid slots and line slots. */
object SquadFormation {
    /** Space between neighbours in a grid. */
    private const val GRID_SPACING = 2.5

    /**
     * Adds one block per member to a base of 6, so 4 members give 10.
     */
    fun patrolRadius(members: Int): Double = 6.0 + members.coerceAtLeast(1)

    /** How near the defended point a member must come to have arrived. */
    fun defendArrivalRadius(members: Int): Double = 3.0 + 0.5 * members.coerceAtLeast(1)

    /**
     * Adds one block per member to a base of 4, and zero members count as one, giving 5.
     */
    fun perimeterRadius(members: Int): Double = 4.0 + members.coerceAtLeast(1)

    /** The offset of [slot] in a square grid for [members] men, centred on the point. */
    fun gridOffset(slot: Int, members: Int): Vec3 {
        // Columns are the rounded-up square root of the size, and rows are members over columns
        // rounded up. With 5 men there are 3 columns and 2 rows, so slot 4 sits at column 1, row
        // 1, offset (0, 0, 1.25).
        val columns = ceil(sqrt(members.coerceAtLeast(1).toDouble())).toInt()
        val rows = (members.coerceAtLeast(1) + columns - 1) / columns
        val column = slot % columns
        val row = slot / columns
        return Vec3((column - (columns - 1) / 2.0) * GRID_SPACING, 0.0, (row - (rows - 1) / 2.0) * GRID_SPACING)
    }

    /** Whether [npc] has reached the order [point] of a squad of [members]. */
    fun reachedPoint(npc: NpcEntity, point: Vec3, members: Int): Boolean {
        val radius = defendArrivalRadius(members)
        // Height is ignored, so a member on a floor above the point still counts as arrived.
        return npc.position().subtract(point).horizontalDistanceSqr() <= radius * radius
    }

    /**
     * [npc]'s slot in a line through [point] laid across [direction] (along it when [strafing]),
     * [stride] apart, or a third of that when [slotTight].
     */
    fun slotTarget(npc: NpcEntity, point: Vec3, direction: Vec3, strafing: Boolean, stride: Double, slotTight: Boolean): Vec3 {
        // A member with no squad, or given a direction with no horizontal part, is sent to the
        // point itself.
        val squad = npc.currentSquad() ?: return point
        val members = squad.members.size.coerceAtLeast(1)
        val index = npc.slotIndex(squad).coerceAtLeast(0)
        val flat = Vec3(direction.x, 0.0, direction.z).takeIf { it.lengthSqr() > 1e-6 }?.normalize() ?: return point
        // Turning the flat direction by 90 degrees gives the line across it, and strafing keeps
        // the direction itself.
        val line = if (strafing) flat else Vec3(-flat.z, 0.0, flat.x)
        val spacing = if (slotTight) stride / 3.0 else stride
        // Slots are centred on the point: 3 men with stride 2 stand at -2, 0 and +2 along the
        // line.
        return point.add(line.scale((index - (members - 1) / 2.0) * spacing))
    }
}

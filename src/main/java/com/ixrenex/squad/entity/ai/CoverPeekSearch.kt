/*
 * Builds the candidate list once, at construction: ground columns in a disc round the cover,
 * nearest first, without the cover's own column. A cursor then walks the list across calls to
 * find. A column is passed over when it has no standing ground, fails pointSafe, or has a blocked
 * sightline from eye height to the aim. Only a column that passes those tests costs a path from
 * the shared tactical budget. The caller keeps the search while matches holds and drops it once it
 * is exhausted.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * A search, spread over ticks, for a point beside [cover] from which [aim] can be seen: standing
 * ground, nearest the cover first, that [pointSafe] accepts and a path reaches. With [wide] the
 * ring reaches farther out.
 */
class CoverPeekSearch(
    private val cover: BlockPos,
    private val aim: Vec3,
    private val target: UUID?,
    private val blind: Boolean,
    wide: Boolean = false,
    private val pointSafe: (Vec3) -> Boolean = { true },
) {
    /** A peek point and the path to it. */
    class Result(val point: Vec3, val path: Path)

    private val radius = if (wide) WIDE_RADIUS else RADIUS
    // With radius 3 the disc holds 28 columns, so five calls cover it when the budget never
    // stalls.
    private val columns = (-radius..radius).flatMap { dx ->
        (-radius..radius).filter { dz -> (dx != 0 || dz != 0) && dx * dx + dz * dz <= radius * radius }
            .map { dz -> cover.offset(dx, 0, dz) }
    }.sortedBy { it.distSqr(cover) }
    private var cursor = 0

    /** Every candidate has been tried. */
    val exhausted: Boolean
        get() = cursor >= columns.size

    /** Whether this search was started for the same cover, aim (within a block and a half), target and kind. */
    fun matches(cover: BlockPos, aim: Vec3, target: LivingEntity?, blind: Boolean): Boolean =
        cover == this.cover && aim.closerThan(this.aim, AIM_SLACK) && target?.uuid == this.target && blind == this.blind

    /** Tries the next few candidates; a result once one works, null while searching or when exhausted. */
    fun find(npc: NpcEntity, level: ServerLevel, aim: Vec3, target: LivingEntity?): Result? {
        var tried = 0
        // tried counts every candidate taken in this call, whether it fails or not, so one call
        // never probes more than six.
        while (cursor < columns.size && tried++ < PROBES_PER_CALL) {
            val column = columns[cursor]
            // Ground is sought from one block above the cover's height, with a search depth of 2.
            val point = Terrain.standableOrNull(level, column.x + 0.5, column.y + 1.0, column.z + 0.5, 2)
            if (point == null || !pointSafe(point) ||
                Sightline.blocked(level, point.add(0.0, npc.eyeHeight.toDouble(), 0.0), aim, npc)
            ) {
                cursor++
                continue
            }
            // The candidate is kept for a later call when no path may be planned this tick.
            if (!TacticalBudget.path(npc)) return null
            cursor++
            val path = TacticalPositions.pathToPosition(npc, point)
            // A path that falls short still uses up the candidate, because the cursor has already
            // moved past it.
            if (TacticalPositions.reaches(path, point)) return Result(point, path!!)
        }
        return null
    }

    private companion object {
        const val RADIUS = 3
        const val WIDE_RADIUS = 8
        const val PROBES_PER_CALL = 6
        const val AIM_SLACK = 1.5
    }
}

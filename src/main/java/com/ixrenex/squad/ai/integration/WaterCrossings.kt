/*
 * Tracks, per squad, whether the straight ground line from the squad's centre to its objective
 * passes over water. Each call samples that line at most once every CHECK_TICKS and caches the
 * answer in a Watch keyed by squad id. A new order stamp starts a fresh Watch. Losing the
 * objective or coming within ARRIVED blocks drops the Watch. Once TIMEOUT_TICKS have passed since
 * water was first seen, the result stays false until the order changes. forgetSquad and clear drop
 * state from outside.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.FluidTags
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

/** Detects water between a squad and its objective. */
class WaterCrossings(private val level: ServerLevel) {
    /**
     * One Watch per squad id; a Watch whose stamp no longer matches the squad's order stamp is
     * replaced, not reused.
     */
    private val watches = HashMap<UUID, Watch>()

    fun crossing(squad: Squad, centre: Vec3, now: Long): Boolean {
        val objective = squad.objective?.let(Vec3::atBottomCenterOf)
            ?: return forget(squad.id)
        // Distance is horizontal only, so height differences never affect arrival.
        if (hypot(objective.x - centre.x, objective.z - centre.z) <= ARRIVED) return forget(squad.id)
        val watch = watches[squad.id]
            ?.takeIf { it.stamp == squad.orderStamp }
            ?: Watch(squad.orderStamp).also { watches[squad.id] = it }
        // seenAt is never reset on a live Watch, so after the timeout every later call returns
        // false until the stamp changes.
        if (watch.seenAt?.let { now - it >= TIMEOUT_TICKS } == true) return timeout(squad, watch)
        if (now - watch.checkedAt >= CHECK_TICKS) {
            watch.checkedAt = now
            val crossing = ReconRules.waterBetween(line(centre, objective).map(::wet))
            if (crossing != watch.crossing) {
                DebugFlags.log(LogGroup.ORDER, "[journey] squad={} crossing={}", squad.id, crossing)
            }
            watch.crossing = crossing
            // Records only the first sighting, so a crossing that clears and reappears still times
            // out from the original tick.
            if (crossing && watch.seenAt == null) watch.seenAt = now
        }
        return watch.crossing
    }

    private fun line(from: Vec3, to: Vec3): List<BlockPos> {
        // One sample per block of horizontal distance, rounded up, both ends included: 30.2 blocks
        // gives 31 steps and 32 columns.
        val steps = max(1, ceil(hypot(to.x - from.x, to.z - from.z)).toInt())
        return (0..steps).map { BlockPos.containing(from.lerp(to, it.toDouble() / steps)) }
    }

    private fun wet(column: BlockPos): Boolean {
        // Columns in unloaded chunks count as dry.
        if (!level.hasChunkAt(column)) return false
        val top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.x, column.z)
        // The heightmap value is one above the top blocking or fluid block, so top - 1 is the
        // surface itself.
        return level.getFluidState(BlockPos(column.x, top - 1, column.z)).`is`(FluidTags.WATER)
    }

    private fun timeout(squad: Squad, watch: Watch): Boolean {
        if (watch.crossing) {
            DebugFlags.log(LogGroup.ORDER, "[journey] squad={} crossing=false reason=crossing_timeout", squad.id)
        }
        watch.crossing = false
        return false
    }

    private fun forget(squad: UUID): Boolean {
        watches.remove(squad)
        return false
    }

    fun forgetSquad(squad: UUID) {
        watches.remove(squad)
    }

    fun clear() {
        watches.clear()
    }

    private class Watch(val stamp: Int) {
        /**
         * Halved so that now - checkedAt cannot overflow, while still forcing a sample on the
         * first call.
         */
        var checkedAt = Long.MIN_VALUE / 2
        var crossing = false
        var seenAt: Long? = null
    }

    companion object {
        private const val CHECK_TICKS = 20L
        const val TIMEOUT_TICKS = 4_800L
        const val ARRIVED = 24.0
    }
}

package com.ixrenex.squad.combat.tactics

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

/** State for one incremental post search under a fixed anchor and aim. */
internal class TacticalPositionSearch(
        val origin: Vec3,
        probes: List<Vec3>,
        val aim: TacticalAim? = null
) {
    var probes: List<Vec3> = probes
        private set
    private val probedCells: HashSet<BlockPos> =
            probes.mapTo(HashSet()) { BlockPos.containing(it) }
    var denseRecovery = false
        private set
    var probeIndex = 0
    val scored = LinkedHashMap<Vec3, TacticalPositionScore>()
    val visited = HashSet<Vec3>()
    /** Per-position floor protection cache. */
    internal val floorProtection = HashMap<Vec3, Boolean>()
    var destinations: List<Vec3>? = null
    var destinationIndex = 0
    /** Pathfinder validation for the adopted candidate. */
    internal var routeValidation: TacticalRouteValidation? = null
    /** Candidate route still waiting for validation. */
    internal var pendingPath: List<Vec3>? = null
    /** Destinations the pathfinder already rejected during this decision. */
    internal val rejectedRoutes = HashSet<Vec3>()
    /** Pathfinder calls spent on the currently open batch. */
    internal var pathAttempts = 0
    val rejections = LinkedHashMap<String, Int>()

    /** Adds overwatch refinement probes around the anchor and floor, skipping cells already probed. */
    fun refineOverwatch(anchor: Vec3, floor: Vec3) {
        val fresh = DefensiveOverwatch.refinements(anchor, floor)
            .filter { probedCells.add(BlockPos.containing(it)) }
        probes = probes + fresh
    }

    /** Drops an open batch so the next evaluation builds fresh candidates. */
    fun clearCandidates() {
        // Rejected routes, visited positions, path attempts and rejection counts survive, so they
        // carry across batches of one search.
        routeValidation = null
        pendingPath = null
        scored.clear()
        destinations = null
        destinationIndex = 0
    }

    /** Adds a dense probe ring around a post. Only one extension is allowed per search. */
    fun extendRecovery(post: Vec3): Boolean {
        if (denseRecovery) return false
        denseRecovery = true
        probes = probes + TacticalFirePosts.denseProbes(post)
        // Old candidates were scored without the dense ring, so the open batch is rebuilt;
        // probeIndex is kept.
        clearCandidates()
        return true
    }

    /** Advances past destinations the pathfinder already rejected in this batch. */
    internal fun skipRejectedRoutes() {
        val ordered = destinations ?: return
        // If every remaining destination was rejected, the index ends equal to the list size.
        while (destinationIndex < ordered.size && ordered[destinationIndex] in rejectedRoutes)
                destinationIndex++
    }

    /** Whether the batch holds a non-open candidate; never ready during overwatch. */
    internal fun readyBatch(overwatch: Boolean): Boolean =
            !overwatch && scored.values.any { !it.open }

    /** Whether the situation or aim moved enough to make this search stale. */
    fun needsRestart(position: Vec3, currentAim: TacticalAim?): Boolean = restartReason(position, currentAim) != null

    /** Why the search must start over, or null while it is still valid. */
    fun restartReason(position: Vec3, currentAim: TacticalAim?): String? {
        val anchor = aim
        // Moving more than 4 blocks from the origin invalidates the search regardless of aim.
        if (origin.distanceTo(position) > 4.0) return "moved"
        return if (anchor != null && currentAim != null) when {
            // An eye 40 blocks from the origin allows 40 * 0.1405 = 5.62; 10 blocks gives 1.405,
            // raised to 2.0.
            anchor.eye.distanceTo(currentAim.eye) > aimTolerance(anchor) -> if (anchor.target != currentAim.target) "target" else "aim_moved"
            else -> null
        } else (anchor != currentAim).takeIf { it }?.let { "aim" }
    }

    private fun aimTolerance(aim: TacticalAim): Double = (origin.distanceTo(aim.eye) * AIM_TOLERANCE_SLOPE).coerceIn(MIN_AIM_TOLERANCE, MAX_AIM_TOLERANCE)

    fun reject(reason: String) { rejections[reason] = (rejections[reason] ?: 0) + 1 }

    private companion object {
        const val AIM_TOLERANCE_SLOPE = 0.1405
        const val MIN_AIM_TOLERANCE = 2.0
        const val MAX_AIM_TOLERANCE = 12.0
    }
}

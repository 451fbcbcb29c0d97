package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.FriendlyFireGuard
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.combat.WeaponReach
import com.ixrenex.squad.combat.tactics.DefensiveOverwatch
import com.ixrenex.squad.combat.tactics.PositionPaths
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.ArrayList
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Searches the ground around an NPC for a spot it can shoot its target from with more
 * cover than it has now.
 *
 * The search is spread over ticks: the ring of probe points is built once, probed in
 * budgeted slices, and resumed on later calls while the NPC, its target and the nearby
 * vehicle hulls stay the same.
 */
internal class FiringSpotSearch(private val navigator: CombatNavigator) {

    /** One search request: the shooter, its target and where it may move. */
    class Shot(
        val level: ServerLevel,
        val entity: NpcEntity,
        val target: LivingEntity,
        val bounds: RelocationBounds,
    ) {
        /**
         * This is read once per request and reused for every probe's eye and lane.
         */
        val eyeHeight: Double = entity.eyeHeight.toDouble()
    }

    private class Pending(
        val origin: Vec3,
        val target: UUID,
        val aim: Vec3,
        val radius: Double,
        step: Int,
        extra: List<Vec3>,
    ) {
        var hulled = false
        val probes: List<Vec3>
        var probeIndex = 0

        /** Ranked before the first candidate is yielded; see [collect]. */
        var sorted = false
        val remaining = ArrayList<Candidate>()

        init {
            val r = radius.toInt()
            val ring = ArrayList<Vec3>()
            // The range starts at -r, so a step that does not divide 2r leaves the grid lopsided.
            // Radius 14 with step 3 gives -14 … 13.
            for (dx in -r..r step step) {
                for (dz in -r..r step step) {
                    // This keeps the grid inside the circle. With radius 7 and step 2, dx runs -7,
                    // -5 … 7, so (5, 5) gives 50 > 49 and is dropped, and the origin itself is
                    // never probed.
                    if (dx * dx + dz * dz > radius * radius) continue
                    ring += origin.add(dx.toDouble(), 0.0, dz.toDouble())
                }
            }
            // Extra points come after the ring, so they are probed last.
            probes = ring + extra
        }

        /**
         * Whether this saved search still fits: same hull situation, the NPC has not drifted
         * far from where it started, and the target is the same and has barely moved.
         */
        fun matches(entity: NpcEntity, enemy: LivingEntity, hulls: List<AABB>) =
            hulled == hulls.isNotEmpty() &&
                origin.distanceToSqr(entity.position()) <= RESUME_DRIFT * RESUME_DRIFT &&
                target == enemy.uuid &&
                aim.distanceToSqr(enemy.eyePosition) <= RESUME_AIM_DRIFT * RESUME_AIM_DRIFT

    }

    /**
     * Value equality is relied on by removeAll in pathToBest.
     */
    private data class Candidate(
        val point: Vec3,
        val concealment: Double,
    )

    /** Whether the last [find] only got partway and should be continued on a later call. */
    var deferred = false
        private set
    private var pending: Pending? = null

    /** Drop a half-finished search. */
    fun clear() {
        pending = null
    }

    fun find(shot: Shot): Vec3? {
        deferred = true
        // deferred stays true unless the budget runs the lambda, so a refused call reads as "try
        // again later" and not as "no spot found".
        return TickBudget.search(shot.entity, TickBudget.Work.LOCAL_FIRE, null) { deferred = false; best(shot) }
    }

    /**
     * How high the cover at [pos] hides the shooter from the target, or null when the spot is
     * not allowed, not safe, inside a vehicle hull, or its line of fire is blocked.
     */
    private fun concealment(shot: Shot, pos: Vec3, vehicleHulls: List<AABB>): Double? {
        val level = shot.level
        val entity = shot.entity
        val target = shot.target
        if (!shot.bounds.permits(pos) || !navigator.safePosition(entity, target, pos)) return null
        // The line of fire is only checked while the target is within weapon range.
        val myEye = Vec3(pos.x, pos.y + shot.eyeHeight, pos.z)
        val outsideWeaponRange = !WeaponReach.inRange(entity, myEye, target.eyePosition)
        if (!outsideWeaponRange && Sightline.blocked(level, target.eyePosition, myEye, entity)) return null
        if (!outsideWeaponRange && Sightline.crosses(vehicleHulls, myEye, target.eyePosition)) return null
        if (!outsideWeaponRange && Sightline.ownHullInLane(entity, myEye, target.eyePosition, entity.spread, target)) return null
        // A point 0.5 above the feet inside a hull means the spot is on or in a vehicle.
        if (vehicleHulls.any { it.contains(Vec3(pos.x, pos.y + ON_HULL_PROBE, pos.z)) }) return null
        // Sidearm users with no cover nearby score 0.0 whatever the height test would give.
        if (entity.usingSidearm &&
            !DefensiveOverwatch.nearbyCover(pos, target.eyePosition) { a, b -> Sightline.blocked(level, a, b, entity) }
        ) return 0.0
        // Cover test: the tallest probe height whose view from the target is blocked.
        for (h in CONCEALMENT_HEIGHTS) {
            // Heights run tallest first, so 1.5 is returned when that height is hidden, even if
            // lower heights are not.
            if (Sightline.blocked(level, target.eyePosition, Vec3(pos.x, pos.y + h, pos.z), entity)) {
                return h
            }
        }
        return 0.0
    }

    /** Concealment of [pos] for [shot], using the vehicle hulls between it and the target. */
    fun concealmentAt(shot: Shot, pos: Vec3): Double? {
        val vehicleHulls = Sightline.vehicleHulls(
            shot.level,
            AABB(pos, shot.target.position()).inflate(VEHICLE_LANE_MARGIN),
            shot.entity,
            shot.target,
        )
        return concealment(shot, pos, vehicleHulls)
    }

    /** Draws a debug marker at a firing position when markers are enabled. */
    fun mark(level: ServerLevel, pos: Vec3) {
        if (!DebugFlags.markersEnabled) return
        level.sendParticles(
            DustParticleOptions(FIRING_POSITION_COLOR, MARKER_SIZE),
            pos.x,
            pos.y + MARKER_LIFT,
            pos.z,
            MARKER_COUNT,
            MARKER_SPREAD,
            MARKER_SPREAD,
            MARKER_SPREAD,
            0.0,
        )
    }

    private class Grid(
        val shot: Shot,
    ) {
        val origin = shot.entity.position()
        /**
         * Inflating by the wide radius plus the lane margin makes the hull list cover every probe
         * within 14 of the origin, so one list serves both sweeps.
         */
        val hulls: List<AABB> = Sightline.vehicleHulls(
            shot.level,
            AABB(origin, shot.target.position()).inflate(STUCK_SEARCH_RADIUS + VEHICLE_LANE_MARGIN),
            shot.entity,
            shot.target,
        )
        val taken: List<Vec3> = FiringSpots.nearbyWithBodies(shot.level, shot.entity, STUCK_SEARCH_RADIUS)

        fun free(point: Vec3) = !FiringSpots.crowded(point, taken) && !GrenadeHazard.threatens(shot.level, point)

        /** Whether a shot from [point] at the target would keep friendlies out of the line. */
        fun laneClear(point: Vec3): Boolean {
            val shooter = shot.entity
            val target = shot.target
            return FriendlyFireGuard.assess(
                shooter, target.eyePosition, shooter.spread,
                target.position(), 0.0,
                point.add(0.0, shot.eyeHeight, 0.0),
            ).lineClear
        }
    }

    private fun best(shot: Shot): Vec3? {
        val grid = Grid(shot)

        val origin = grid.origin
        val startScore = if (GrenadeHazard.threatens(shot.level, origin)) null
            else concealment(shot, origin, grid.hulls)
        val taken = grid.taken
        // Candidates must beat the cover held here; an unusable spot here sets no bar.
        val worth = if (startScore != null && !FiringSpots.crowded(origin, taken)) startScore else -1.0

        // A saved wide search goes on where it stopped instead of restarting with the small radius.
        val saved = pending
        if (saved != null && saved.matches(shot.entity, shot.target, grid.hulls) && saved.radius == STUCK_SEARCH_RADIUS) {
            return sweep(grid, STUCK_SEARCH_RADIUS, STUCK_GRID_STEP, worth)
        }
        val close = sweep(grid, POSITION_SEARCH_RADIUS, POSITION_GRID_STEP, worth)
        if (close != null) return close
        // A close sweep that yielded holds pending, and widening now would replace it, so the
        // close ring is finished first.
        if (deferred) return null
        // Only widen the search when the current spot has no cover at all or is unusable.
        if (startScore != null && startScore != 0.0) return null
        return sweep(grid, STUCK_SEARCH_RADIUS, STUCK_GRID_STEP, worth)
    }

    private fun sweep(grid: Grid, radius: Double, step: Int, worth: Double): Vec3? {
        val shot = grid.shot
        val saved = pending
        // Resume the saved ring when it was built for this radius and still matches.
        val search = saved?.takeIf { it.radius == radius && it.matches(shot.entity, shot.target, grid.hulls) } ?: run {
            // With vehicle hulls around, the wide search also tries side steps off the current spot.
            val sides = if (radius == STUCK_SEARCH_RADIUS && grid.hulls.isNotEmpty()) sidesteps(grid.origin, shot.target.position()) else emptyList()
            // Only one search is kept, so starting this ring discards a saved ring of the other
            // radius.
            Pending(grid.origin, shot.target.uuid, shot.target.eyePosition, radius, step, sides).also {
                // Side steps are added only when hulls exist, so a saved ring stops matching once
                // hulls appear or vanish.
                it.hulled = grid.hulls.isNotEmpty()
                pending = it
            }
        }
        if (!collect(search, grid, worth)) {
            deferred = true // yield, save, resume next tick
            return null
        }
        if (search.remaining.isEmpty()) {
            pending = null
            return null
        }

        // Pathfinding has its own budget; keep the saved search and try again later.
        if (!TacticalBudget.path(shot.entity)) {
            deferred = true
            return null
        }

        return pathToBest(search, grid, worth)
    }

    /**
     * Paths to the best ranked candidates, one concealment tier at a time, and selects the
     * first one reached by a safe path.
     */
    private fun pathToBest(search: Pending, grid: Grid, worth: Double): Vec3? {
        val shot = grid.shot
        val front = search.remaining.first().concealment
        // Only candidates tied with the best concealment are pathed together, at most 16 per call.
        val group = search.remaining.takeWhile { it.concealment == front }.take(PATH_BATCH)
        // The ranked list may have been built on an earlier tick against a different bar, so
        // occupancy, cover and lane are checked again before pathing.
        val walkable = group.filter { grid.free(it.point) && beats(grid, it.point, worth) && grid.laneClear(it.point) }.map { it.point }

        // Candidates of this batch that no longer pass the checks are dropped.
        search.remaining.removeAll { it in group && it.point !in walkable }
        val path = if (walkable.isEmpty()) null else TacticalPositions.pathToCandidates(shot.entity, walkable)
        // Match the path's end node against each candidate's walking node.
        val reached = if (path != null && path.canReach())
            walkable.firstOrNull { PositionPaths.walkingNode(it) == path.target } else null
        // reached is only non-null when path is non-null.
        if (reached != null && navigator.safePath(shot.entity, shot.target, path!!)) {
            navigator.select(path)
            pending = null
            return reached
        }
        // Drop the reached but unsafe candidate, or the whole batch when none was reached.
        search.remaining.removeAll { if (reached == null) it in group else it.point == reached }
        // Leftover lower tiers are tried on later calls.
        deferred = search.remaining.isNotEmpty()
        if (!deferred) pending = null
        return null
    }

    private fun beats(grid: Grid, point: Vec3, worth: Double): Boolean {
        val concealment = concealment(grid.shot, point, grid.hulls)
        return concealment != null && concealment > worth
    }

    /**
     * Probes the ring as far as this call's budgets allow, then ranks the candidates.
     *
     * @return whether probing finished; false means the budget ran out and the search must
     *   be resumed on a later call.
     */
    private fun collect(search: Pending, grid: Grid, worth: Double): Boolean {
        // The ranked list is reused as is, and pathToBest prunes it.
        if (search.sorted) return true

        val level = grid.shot.level
        var raycasts = 0
        while (search.probeIndex < search.probes.size) {
            // At most PROBES_PER_CALL probes per call, counting probes that turn out unstandable
            // or taken. probeIndex only advances after this check, so a yield never skips a probe.
            if (!TickBudget.hasRaycasts(level) || raycasts++ >= PROBES_PER_CALL) return false

            val probe = search.probes.get(search.probeIndex++)
            val p = Terrain.standableOrNull(level, probe.x, probe.y, probe.z) ?: continue
            if (!grid.free(p)) continue // occupancy before raycast costs
            val c = concealment(grid.shot, p, grid.hulls) ?: continue
            // A candidate must be strictly better than the bar it was probed against.
            if (c <= worth) continue
            if (!grid.laneClear(p)) continue // never plan to fire through own men
            search.remaining.add(Candidate(p, c))
        }
        // Best concealment first, nearest to the search origin among equals.
        search.remaining.sortWith(
            compareByDescending<Candidate> { it.concealment }.thenBy { it.point.distanceToSqr(search.origin) },
        )
        search.sorted = true
        return true
    }

    companion object {
        /** Margin around the line to the target when gathering vehicle hulls. */
        const val VEHICLE_LANE_MARGIN = 2.0

        /** Radius of the wide search. */
        const val STUCK_SEARCH_RADIUS = 14.0
        /** Radius of the first, close search. */
        private const val POSITION_SEARCH_RADIUS = 7.0

        /** Probe spacing of the wide search. */
        private const val STUCK_GRID_STEP = 3
        /** Probe spacing of the close search. */
        private const val POSITION_GRID_STEP = 2

        /** Ring probes inspected per call before the search yields. */
        private const val PROBES_PER_CALL = 24

        /** Candidates of the best tier handed to one pathfinding call. */
        private const val PATH_BATCH = 16

        /** How far the NPC may move before a saved search no longer applies. */
        private const val RESUME_DRIFT = 4.0

        /** How far the target's eye may move before a saved search no longer applies. */
        private const val RESUME_AIM_DRIFT = 2.0

        /** Height above the feet tested against vehicle hulls. */
        private const val ON_HULL_PROBE = 0.5

        /** Probe heights above the feet for [concealment], tallest first. */
        private val CONCEALMENT_HEIGHTS = listOf(1.5, 1.0, 0.5)

        /** Size of the dust markers drawn at a firing position. */
        private const val MARKER_SIZE = 1.5f

        /** Lift from the floor so the marker shows above the ground. */
        private const val MARKER_LIFT = 0.5

        /** Dust particle count per marker. */
        private const val MARKER_COUNT = 12

        /**
         * Spread on each axis. The speed argument is zero, so the dust does not drift.
         */
        private const val MARKER_SPREAD = 0.3

        /** Marker color for firing positions. */
        private val FIRING_POSITION_COLOR = Vector3f(0.3f, 0.6f, 1.0f)
    }
}

/** Points beside [origin], to either side of the line toward [aim]. */
internal fun sidesteps(origin: Vec3, aim: Vec3): List<Vec3> {
    val to = aim.subtract(origin).let { Vec3(it.x, 0.0, it.z) }
    // With no horizontal offset the cross product is zero, so the x axis is used. Otherwise to ×
    // up is (-to.z, 0, to.x).
    val left = if (to.lengthSqr() < 1.0e-4) Vec3(1.0, 0.0, 0.0) else to.cross(Vec3(0.0, 1.0, 0.0)).normalize()
    // The forward offset is 0.6 of the full horizontal distance, not a fixed length. A target 10
    // blocks away puts the last two points 6 blocks ahead.
    return listOf(
        origin.add(left.scale(1.6)),
        origin.add(left.scale(-1.6)),
        origin.add(left.scale(1.6).add(to.scale(0.6))),
        origin.add(left.scale(-1.6).add(to.scale(0.6))),
    )
}

/**
 * Five angles in all, 20 to 60 degrees in 10-degree steps.
 */
private const val SIDESTEP_FIRST_ANGLE = 20
private const val SIDESTEP_LAST_ANGLE = 60
private const val SIDESTEP_ANGLE_STEP = 10
private val SIDESTEP_ANGLES: List<Double> =
    (SIDESTEP_FIRST_ANGLE..SIDESTEP_LAST_ANGLE step SIDESTEP_ANGLE_STEP).map { it.toDouble() }
private const val SIDESTEP_MARGIN = 1.0
private const val SIDESTEP_REACH = 20.0

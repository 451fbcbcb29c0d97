package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.combat.ReconReach
import java.util.UUID
import kotlin.math.hypot

/**
 * Progress of one scout through a reconnaissance. It heads for the staging ring, stalks in
 * to its post, watches and reports from there, and then either holds the post or falls
 * back. Reporting is done after three reports, or once a report turns up nobody new after
 * the enemy has been found.
 */
class ReconProgress(val stamp: Int) {
    /** Where it is in the sequence. */
    var stage: ReconStage = ReconStage.STAGING
        private set

    /** Where to go when reporting is done. */
    var fallBack: Point3? = null

    /** Whether to stay at the post once reporting is done. */
    var holdsPost = false

    /** How many reports have been counted. */
    var reports = 0
        private set

    /**
     * Set by the first report that counts anyone, whether or not they are new.
     */
    private var foundEnemy = false
    /**
     * Once true, reportsDone stays true for the rest of this recon.
     */
    private var settled = false

    /**
     * Distance of the watch post from the objective. Each [closer] brings it one step in,
     * down to [minPostDistance]. Until a [reach] is set, the defaults apply.
     */
    var postDistance = POST_DISTANCE
        private set

    var minPostDistance = MIN_POST_DISTANCE
        private set
    var stagingDistance = STAGING_DISTANCE
        private set
    private var postStep = POST_STEP

    /** Ranges for the approach, taken once and only while staging; null keeps the defaults above. */
    var reach: ReconReach? = null
        set(value) {
            // Ranges are taken once, and only before stalking starts. A later value is ignored, so
            // postDistance never jumps under a stalk or a held spot.
            if (field != null || value == null || stage != ReconStage.STAGING) return
            field = value
            postDistance = value.start
            minPostDistance = value.floor
            postStep = value.step
            // Keeps the staging ring at least STAGING_MARGIN outside the first post. Start 80
            // gives max(90, 96) = 96; start 60 keeps 90.
            stagingDistance = STAGING_DISTANCE.coerceAtLeast(value.start + STAGING_MARGIN)
        }

    /** Where the watch was taken up. */
    var post: Point3? = null
        private set
    /** When the watch began; null until the first post is taken. */
    var postFrom: Long? = null
        private set

    /** A spot to close to and observe from; dropped after [SPOT_TICKS]. */
    var spot: Point3? = null
        private set

    /**
     * The post distance the spot was found for; once the post distance changes, the spot
     * is no longer used.
     */
    var spotRing: Double? = null
        private set
    private var spotSince: Long = 0L

    /** When set, the scout no longer backs off for being too close. */
    var released = false

    /** Set while stepping back out to the minimum post distance. */
    var backingOff = false
        private set

    private val seen = HashSet<UUID>()
    private var nextUpdate = Long.MIN_VALUE

    /**
     * A fresh reading with the enemy seen before and nobody new means the scout has
     * stopped learning: stop coming back for it.
     */
    fun noteReport(total: Int, fresh: Int) {
        // Checked before foundEnemy is set, so the report that first finds the enemy cannot
        // settle. A later report with nobody new is needed.
        if (foundEnemy && fresh == 0) settled = true
        reports++
        if (total > 0) foundEnemy = true
    }

    /** Records the spot found by a search, tied to the current post distance. */
    fun searched(found: Point3?, now: Long) {
        spot = found
        spotRing = postDistance
        spotSince = now
    }

    /**
     * Advances the stage and returns it. While stalking, the post at [centre] is taken once
     * the scout is within the post distance or at the current spot (with a spot, only if it
     * [sees]), or at once when [enemySeen]; never while backing off.
     */
    fun update(
        distance: Double,
        now: Long,
        centre: Point3? = null,
        sees: Boolean = true,
        enemySeen: Boolean = false,
    ): ReconStage {
        stage = when (stage) {
            ReconStage.STAGING ->
                if (distance <= stagingDistance + ARRIVAL) ReconStage.STALK else ReconStage.STAGING
            ReconStage.STALK -> {
                // Too close: back off until out at the minimum post distance again.
                if (!released && distance < minPostDistance - ARRIVAL) backingOff = true
                // Releasing ends a back-off already under way, not just new ones.
                if (backingOff && (released || distance >= minPostDistance)) backingOff = false
                // A spot lives SPOT_TICKS (1200) from the search that found it, not from the last
                // update.
                if (spot != null && now - spotSince > SPOT_TICKS) spot = null
                arriving(distance, now, centre, sees, enemySeen)
            }
            ReconStage.WATCH ->
                if (now - (postFrom ?: now) >= WATCH_TICKS) ReconStage.REPORTED else ReconStage.WATCH
            ReconStage.REPORTED -> ReconStage.REPORTED
        }
        return stage
    }

    private fun arriving(
        distance: Double,
        now: Long,
        centre: Point3?,
        sees: Boolean,
        enemySeen: Boolean,
    ): ReconStage {
        // A spot found for another ring does not count for arrival. While any spot is held,
        // though, arrival also needs sight.
        val arrived = arrived(distance, postDistance, spot?.takeIf { spotRing == postDistance }, centre) &&
            (sees || spot == null)
        return when {
            // Backing off wins even over a seen enemy.
            backingOff -> ReconStage.STALK
            // Seeing the enemy takes the post at once, wherever the scout is.
            !enemySeen && !arrived -> ReconStage.STALK
            else -> arrive(now, centre)
        }
    }

    /** Pushes the next tally back by [UPDATE_TICKS]. */
    fun reported(now: Long) { nextUpdate = now + UPDATE_TICKS }

    /** Reporting is done: three reports, or nobody new turned up after the enemy was found. */
    val reportsDone: Boolean get() = settled || reports >= REPORTS_AWAITED

    private fun arrive(now: Long, centre: Point3?): ReconStage {
        postFrom = now
        post = centre
        // The first tally comes one UPDATE_TICKS after taking the post, not at once.
        nextUpdate = now + UPDATE_TICKS
        return ReconStage.WATCH
    }

    /**
     * Moves the post one step closer and stalks in again. False when not watching or
     * already at the minimum post distance.
     */
    fun closer(): Boolean {
        // Only from WATCH, so a stalk in progress cannot be shortened twice.
        if (stage != ReconStage.WATCH || postDistance <= minPostDistance) return false
        // Clamped to the floor. Defaults go 72 → 56 → 40, so two steps; a step past the floor
        // stops at it.
        postDistance = (postDistance - postStep).coerceAtLeast(minPostDistance)
        stage = ReconStage.STALK
        // Moving closer counts as a report.
        reports++
        return true
    }

    /**
     * New and total sightings, at most once every [UPDATE_TICKS] and only while on the post;
     * null otherwise.
     */
    fun tally(present: Set<UUID>, now: Long): Pair<Int, Int>? {
        val holding = stage == ReconStage.WATCH ||
            (stage == ReconStage.REPORTED && holdsPost)
        // The tally re-arms its own interval. reported() only pushes it further.
        return if (holding && now >= nextUpdate) {
            nextUpdate = now + UPDATE_TICKS
            record(present) to present.size
        } else {
            null
        }
    }

    /** Counts the sightings not seen before, and remembers them all. */
    fun record(present: Set<UUID>): Int {
        // Counted before adding, so the new ones are left out of seen only during this count.
        val fresh = present.count { it !in seen }
        seen.addAll(present)
        return fresh
    }

    /** Where to head for in the current stage. */
    fun point(objective: Point3, centre: Point3): Point3 = when (stage) {
        ReconStage.STAGING -> shortOf(objective, centre, stagingDistance)
        // Aims ARRIVAL inside the ring so the scout ends within it. 72 - 8 = 64, but never nearer
        // than the minimum.
        ReconStage.STALK -> when {
            // Uses along, not shortOf, so the target can lie outward of the scout. With defaults
            // that is (40 + 72) / 2 = 56 out.
            backingOff -> along(objective, centre, (minPostDistance + postDistance) / 2)
            spot?.takeIf { spotRing == postDistance } != null -> spot!!
            else -> shortOf(objective, centre, (postDistance - ARRIVAL).coerceAtLeast(minPostDistance))
        }
        ReconStage.WATCH -> post ?: centre
        // Without a fall-back point a reported scout stays where it is.
        ReconStage.REPORTED -> if (holdsPost) post ?: centre else fallBack ?: centre
    }

    companion object {
        const val STAGING_DISTANCE = 90.0
        const val STAGING_MARGIN = 16.0

        /** Margin for reaching a ring or a spot. */
        const val ARRIVAL = 8.0
        const val POST_DISTANCE = 72.0

        /** How much closer each [closer] brings the post. */
        const val POST_STEP = 16.0

        const val MIN_POST_DISTANCE = 40.0
        const val REPORTS_AWAITED = 3

        /** How long a found spot stays in use. */
        const val SPOT_TICKS = 20L * 60

        /** How long to watch from the post before the watch is over. */
        const val WATCH_TICKS = 20L * 20

        /** Interval between tallies. */
        const val UPDATE_TICKS = 20L * 10

        const val FALL_BACK_DISTANCE = 64.0
        private const val MIN_LENGTH = 1e-6

        /**
         * The point [distance] from [objective] in the direction of [from]; [from] itself when
         * the two coincide.
         */
        fun along(objective: Point3, from: Point3, distance: Double): Point3 {
            val dx = from.x - objective.x
            val dz = from.z - objective.z
            val len = hypot(dx, dz)
            // Written as a negation so NaN lengths also return from.
            if (!(len >= MIN_LENGTH)) return from
            return Point3(objective.x + dx / len * distance, objective.y, objective.z + dz / len * distance)
        }

        /**
         * The point [distance] from [objective] towards [from]; [from] itself when it is
         * already that close.
         */
        fun shortOf(objective: Point3, from: Point3, distance: Double): Point3 {
            val dx = from.x - objective.x
            val dz = from.z - objective.z
            val len = hypot(dx, dz)
            // Never pulls a scout outward. A scout already inside distance stays put.
            if (len <= distance || len < MIN_LENGTH) return from
            return Point3(objective.x + dx / len * distance, objective.y, objective.z + dz / len * distance)
        }
    }
}

/** Within the ring, or within [ReconProgress.ARRIVAL] of the spot. */
private fun arrived(distance: Double, ring: Double, spot: Point3?, centre: Point3?): Boolean =
    distance <= ring || (spot != null && centre != null &&
        hypot(centre.x - spot.x, centre.z - spot.z) <= ReconProgress.ARRIVAL)

/*
 * Finds a post for a member's task a little at a time across ticks. find builds or reuses a
 * TacticalPositionSearch kept on the task. It grounds and scores probes, eight per raycast turn.
 * It then orders the scored posts by cost and tries paths to them, one per path turn and at most
 * four in all. It adopts the first post whose path ends on it and passes clearance. Each call
 * returns DEFERRED while waiting for a budget turn, FOUND with the post, or UNREACHABLE when
 * probes or path tries run out. FOUND and UNREACHABLE both clear the search from the task.
 * Rejections are counted by reason name.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.FriendlyFireGuard
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.combat.WeaponReach
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.util.Terrain
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * The post search: probes around a task's anchor are grounded, filtered by clearance, claims,
 * grenades and the policy, scored by how many threats see them, and the best is adopted once a
 * path reaches it. The search runs a little at a time under the tick budgets and is kept in the
 * task between ticks.
 */
object TacticalPositions {
    /** Probe rings around the anchor, or the leg on the way to it, and places on each. */
    private val RINGS = listOf(0.0, 3.0, 6.0, 9.0)
    /**
     * Rings of 3, 6 and 9 with 8 places each, plus the centre, give 25 probes.
     */
    private const val PLACES = 8

    /** Probes grounded per budget turn. */
    private const val PROBES_PER_TURN = 8

    /** Path tries per search before it gives up. */
    private const val MAX_PATHS = 4

    /** Ground is searched this far up and down from a probe. */
    private const val GROUND_SEARCH = 6

    /** Spacing to keep from other men's claimed posts. */
    private const val CLAIM_RADIUS = 2.0

    /**
     * DEFERRED keeps the search for the next call, while the other two outcomes end it.
     */
    enum class Outcome { DEFERRED, UNREACHABLE, FOUND }

    class Query(val policy: TacticalPositionPolicy, val claimOwner: UUID)

    /**
     * deferral names the budget that was waited on, "probes" or "path". rejections counts rejected
     * probes and routes by reason.
     */
    class Result(val outcome: Outcome, val position: Vec3?, val deferral: String?, val rejections: Map<String, Int>)

    fun find(npc: NpcEntity, task: TacticalTask, view: TacticalSnapshot, query: Query): Result {
        /**
         * Without a server level nothing can be searched, so the result is unreachable with reason
         * no_level.
         */
        val level = npc.level() as? ServerLevel ?: return Result(Outcome.UNREACHABLE, null, null, mapOf("no_level" to 1))
        val aim = TacticalAim.resolve(npc, task)
        // A job on its way searches around the next leg of its route, so a far anchor is reached in steps.
        val local = if (task.job in TacticalRoutes.TRANSIT_JOBS) TacticalRoutes.routeLeg(npc, task) else task.anchor
        /**
         * A kept search is dropped when needsRestart reports so for the member's position and the
         * current aim. A new search takes over the fire post being recovered, if there is one.
         */
        val search = task.search?.takeUnless { it.needsRestart(npc.position(), aim) }
            ?: TacticalPositionSearch(npc.position(), probes(task, local), aim).also {
                task.search = it
                task.localFirePost?.let(it::extendRecovery)
            }
        val policy = query.policy
        // Grounding and scoring probes casts rays, so it waits for a raycast turn.
        val probed = TickBudget.search(npc, TickBudget.Work.POSITIONS, false, { !it }) {
            var left = PROBES_PER_TURN
            // probeIndex advances even when a probe is rejected, so each probe is handled once
            // across turns.
            while (search.probeIndex < search.probes.size && left-- > 0) {
                probe(npc, level, task, view, policy, search, search.probes[search.probeIndex++], local)
            }
            // The turn reports done only when every probe has been handled, and a partial turn
            // leaves the rest to later calls.
            search.probeIndex >= search.probes.size
        }
        if (!probed) return Result(Outcome.DEFERRED, null, "probes", search.rejections)
        /**
         * Destinations are ordered once, cheapest cost first, and stored, so later calls resume
         * path tries where they stopped.
         */
        val ordered = search.destinations ?: search.scored.entries.sortedBy { it.value }.map { it.key }
            .also { search.destinations = it; search.destinationIndex = 0 }
        /**
         * Skips posts whose routes already failed, so a resumed search does not try them again.
         */
        search.skipRejectedRoutes()
        while (search.destinationIndex < ordered.size && search.pathAttempts < MAX_PATHS) {
            val candidate = ordered[search.destinationIndex]
            // The path budget is checked before each try, so a search can defer between tries and
            // keep its index.
            if (!TacticalBudget.path(npc)) return Result(Outcome.DEFERRED, null, "path", search.rejections)
            search.pathAttempts++
            val path = pathToPosition(npc, candidate)
            // A path that only gets closer does not count: it must end on the post's walking node
            // and keep clearance along its whole length.
            if (reaches(path, candidate) && safePath(npc, view, path!!)) {
                task.search = null
                return Result(Outcome.FOUND, candidate, null, search.rejections)
            }
            // The failed post is remembered and counted as a route rejection before the index
            // moves on.
            search.rejectedRoutes.add(candidate)
            search.reject("route")
            search.destinationIndex++
            search.skipRejectedRoutes()
        }
        /**
         * When candidates or the four path tries run out, the search is cleared so the next call
         * starts afresh.
         */
        task.search = null
        /**
         * If nothing was rejected, no_candidates is reported so the result always carries a
         * reason.
         */
        return Result(Outcome.UNREACHABLE, null, null, search.rejections.ifEmpty { mapOf("no_candidates" to 1) })
    }

    /**
     * Overwatch takes its probes from DefensiveOverwatch around the anchor itself and ignores the
     * route leg. Other jobs use the rings around the local centre.
     */
    private fun probes(task: TacticalTask, centre: Vec3): List<Vec3> =
        if (task.job == TacticalJob.OVERWATCH) DefensiveOverwatch.probes(task.anchor)
        else RINGS.flatMap { radius ->
            if (radius == 0.0) listOf(centre)
            else (0 until PLACES).map { i ->
                val angle = 2.0 * Math.PI * i / PLACES
                centre.add(cos(angle) * radius, 0.0, sin(angle) * radius)
            }
        }

    /** Grounds one probe and scores it, or records why it was rejected. */
    private fun probe(
        npc: NpcEntity,
        level: ServerLevel,
        task: TacticalTask,
        view: TacticalSnapshot,
        policy: TacticalPositionPolicy,
        search: TacticalPositionSearch,
        probe: Vec3,
        local: Vec3,
    ) {
        // reject returns nothing, so returning its call records the reason and stops the probe in
        // one step.
        if (!level.hasChunkAt(BlockPos.containing(probe))) return search.reject("unloaded")
        val feet = Terrain.feetAt(level, probe, GROUND_SEARCH) ?: return search.reject("no_ground")
        // Probes that ground to the same feet are scored once, and the duplicate records no
        // reason.
        if (!search.visited.add(feet)) return
        val origin = npc.position()
        // The policy is given the fire post being recovered when there is one, else the local
        // search centre.
        if (!policy.candidate(view, task, feet, task.localFirePost ?: local)) return search.reject("policy")
        if (!TacticalClearance.permitsPosition(policy.clearance(npc.npcClass), origin, feet, view, policy.coverStep(task)))
            return search.reject("clearance")
        if (FiringSpots.crowded(feet, FiringSpots.nearby(feet, CLAIM_RADIUS, npc.uuid), CLAIM_RADIUS)) return search.reject("claimed")
        if (GrenadeHazard.threatens(level, feet)) return search.reject("grenade")
        if (!policy.route(view, feet)) return search.reject("route_policy")
        val eye = feet.add(0.0, npc.eyeHeight.toDouble(), 0.0)
        // A contact counts only while raycast budget is left. Once it runs out, the remaining
        // contacts are treated as not seeing the point.
        val exposure = view.contacts.count { TickBudget.hasRaycasts(level) && !Sightline.blocked(level, it.eye, eye, npc) }
        val open = exposure > 0
        if (open && policy.requiresShelter(view, task)) return search.reject("exposed")
        // Distance adds 0.1 per block. With equal exposure, a post 10 blocks off costs exactly one
        // more than a post at the member's feet.
        val cost = policy.score(view, task, feet, exposure) + feet.distanceTo(origin) * 0.1
        search.scored[feet] = TacticalPositionScore(open, exposure, cost)
    }

    /** Whether a member at [from] has a clear lane to the task's aim; with nothing to aim at, he does. */
    fun firingReady(npc: NpcEntity, task: TacticalTask, from: Vec3): Boolean {
        // With no aim there is nothing to fire at, so any spot is ready.
        val aim = TacticalAim.resolve(npc, task) ?: return true
        val eye = from.add(0.0, npc.eyeHeight.toDouble(), 0.0)
        // Checks weapon reach, then the terrain sightline, then friendly fire, all from the eye
        // above [from].
        return WeaponReach.inRange(npc, eye, aim.eye) &&
            !Sightline.blocked(npc.level(), eye, aim.eye, npc) &&
            FriendlyFireGuard.assess(npc, aim.eye, npc.spread, aim.position, 0.0, eye).lineClear
    }

    fun pathToPosition(npc: NpcEntity, point: Vec3): Path? = pathToCandidates(npc, listOf(point))

    /** A path to the nearest reachable of [candidates], timed against the path budget. */
    fun pathToCandidates(npc: NpcEntity, candidates: List<Vec3>): Path? {
        // A LinkedHashSet keeps the candidates' order and merges candidates that fall on the same
        // node.
        val targets = candidates.mapTo(LinkedHashSet()) { PositionPaths.walkingNode(it) }
        return TacticalBudget.measure(npc) {
            val paths = npc.navigation as? PositionPaths
            // A PositionPaths navigation that cannot plan yields null. Any other navigation uses
            // the standard createPath with accuracy 0.
            if (paths != null) paths.takeIf { it.canPlan }?.createPositionPath(targets)
            else npc.navigation.createPath(targets, 0)
        }
    }

    /** Whether [path] ends on [point]'s walking node; false for no path. */
    fun reaches(path: Path?, point: Vec3): Boolean =
        path != null && path.canReach() && path.target == PositionPaths.walkingNode(point)

    /**
     * Uses the role's clearance with no cover step, unlike probe, which asks the policy for both.
     */
    fun safeDistance(npc: NpcEntity, view: TacticalSnapshot, point: Vec3): Boolean =
        TacticalClearance.permitsPosition(npc.npcClass, npc.position(), point, view)

    fun safePath(npc: NpcEntity, view: TacticalSnapshot, path: Path): Boolean =
        TacticalClearance.permitsPath(npc.npcClass, npc.position(), path, view)
}

/*
 * Drives an NPC's movement while it responds to an armoured threat at state.source, in three
 * modes. cover searches for a hidden block through CoverSearch, returning walks back to the cover
 * stored in state, and escape probes fixed points away from the threat. Each mode plans once and
 * stores the chosen point in target, and from then on every call goes through walk, which re-plans
 * when navigation stops and reports through the done or timedOut callbacks. Searching and planning
 * are gated by TickBudget, TacticalBudget and canSearch, so a refused budget returns Running and
 * the same step is retried on the next call.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.ArmourResponse
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverSearch
import com.ixrenex.squad.entity.ai.VehicleAwareNavigation
import com.ixrenex.squad.util.Terrain

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import net.minecraft.world.level.pathfinder.Path

/**
 * Walks an NPC to cover or away from an armoured threat. Keeps the cover it walked to, the failed
 * candidates and the escape-probe cursor privately.
 */
internal class ArmourWalk(
    private val npc: NpcEntity,
    private val state: ArmourState,
    private val done: (Long) -> ActionUpdate,
    private val timedOut: (Long) -> ActionUpdate,
) {
    /**
     * Set once a destination is chosen; while it is non-null, cover and escape skip searching and
     * only walk.
     */
    private var target: Vec3? = null
    /**
     * Candidates rejected as exposed or unreachable; passed to CoverSearch so they are not offered
     * again.
     */
    private val failed = HashSet<BlockPos>()
    private var escapeCursor = 0
    private var bestEscape: Pair<Vec3, Path>? = null
    /**
     * Captured at construction, so escape probes are laid out from where the NPC started, not from
     * where it has since moved.
     */
    private val origin: Vec3 = npc.position()

    fun cover(now: Long): ActionUpdate {
        val level = npc.level() as ServerLevel
        target?.let { return walk(it, now, covering = true, requireHidden = true) }

        if (!canSearch()) return ActionUpdate.Running
        val result = TickBudget.attempt(npc, TickBudget.Work.COVER) {
            CoverSearch.find(
                npc, level, state.source, failed,
                CoverSearch.Filter(
                    isHidden = { state.hidden(npc, it) },
                ),
            )
        } ?: return ActionUpdate.Running
        val candidate: BlockPos? = result.value

        // Gives up once four candidates have been rejected, even if the search returned another
        // one.
        if (candidate == null || failed.size >= MAX_FAILED) {
            state.failed(now, escape = false)
            return done(now)
        }
        if (!TacticalBudget.path(npc)) return ActionUpdate.Running

        val point = Vec3.atBottomCenterOf(candidate)
        val path = TacticalPositions.pathToPosition(npc, point)
        // The candidate is checked again for concealment and reachability; a failure records it,
        // and the search runs again on a later call.
        if (!state.hidden(npc, point) || !TacticalPositions.reaches(path, point)) {
            failed.add(candidate)
            return ActionUpdate.Running
        }
        target = point
        FiringSpots.claim(npc.getUUID(), point, state.reservation)
        npc.navigation.moveTo(path, 1.0)
        return ActionUpdate.Running
    }

    fun returning(now: Long): ActionUpdate {
        val home = state.cover ?: return done(now)
        val point = Vec3.atBottomCenterOf(home)
        // Already standing on its cover and hidden there, so nothing is left to do.
        if (CoverState.on(npc, home) && state.hidden(npc, npc.position())) return done(now)

        if (target == null) {
            if (!TacticalBudget.path(npc)) return ActionUpdate.Running
            val path = TacticalPositions.pathToPosition(npc, point)
            if (!TacticalPositions.reaches(path, point)) {
                // An unreachable home is forgotten, so neither the cover nor the sheltered flag
                // refers to it any longer.
                state.cover = null
                state.sheltered = false
                return done(now)
            }
            target = point
            npc.navigation.moveTo(path, 1.0)
        }
        return walk(point, now, requireHidden = true)
    }

    fun escape(now: Long): ActionUpdate {
        target?.let { return walk(it, now, covering = true) }
        if (!canSearch()) return ActionUpdate.Running

        // All probes have been tried: walk to the last reachable one kept, or record an escape
        // failure if none was kept.
        if (escapeCursor >= ESCAPE_PROBES.size) {
            val best = bestEscape
            if (best == null) {
                state.failed(now, escape = true)
                return done(now)
            }
            target = best.first
            npc.navigation.moveTo(best.second, 1.0)
            return ActionUpdate.Running
        }

        // Unit horizontal direction from the threat to the origin, with side turned 90 degrees
        // from it. With the threat at (0,0) and the origin at (10,0), away is (1,0,0), side is
        // (0,0,1), and probe (12, -6) lands near (22, -6).
        val away = origin.subtract(state.source).multiply(1.0, 0.0, 1.0).normalize()
        val side = Vec3(-away.z, 0.0, away.x)
        val (backward, lateral) = ESCAPE_PROBES[escapeCursor]
        val level = npc.level() as ServerLevel
        val point = Terrain.feetAt(level, origin.add(away.scale(backward)).add(side.scale(lateral))) {
            level.noCollision(npc, npc.getDimensions(npc.pose).makeBoundingBox(it))
        }
        // Probes with no standable ground, with a grenade hazard, or not lateral to or behind the
        // threat are skipped without spending path budget.
        if (point == null || GrenadeHazard.threatens(level, point) ||
            !ArmourResponse.lateralOrBack(origin.point(), state.source.point(), point.point())
        ) {
            escapeCursor++
            return ActionUpdate.Running
        }
        if (!TacticalBudget.path(npc)) return ActionUpdate.Running
        // The cursor advances only after path budget is granted, so a refused budget retries the
        // same probe.
        escapeCursor++
        val path = TacticalPositions.pathToPosition(npc, point)
        if (!TacticalPositions.reaches(path, point)) return ActionUpdate.Running
        // A later reachable probe replaces an earlier one.
        bestEscape = point to path!!
        // A concealed escape point ends probing at once.
        if (state.hidden(npc, point)) escapeCursor = ESCAPE_PROBES.size
        return ActionUpdate.Running
    }

    /**
     * Move to [point]. Once there, settle only if concealed from the threat when [requireHidden] is
     * set, and record the spot as cover when [covering] is set.
     */
    fun walk(point: Vec3, now: Long, covering: Boolean = false, requireHidden: Boolean = false): ActionUpdate {
        val goal = BlockPos.containing(point)
        if (CoverState.on(npc, goal)) {
            // At the goal block but exposed: if the exact point is hidden, the move control steps
            // onto it; otherwise the spot is useless and the walk times out.
            if (requireHidden && !state.hidden(npc, npc.position())) {
                if (!state.hidden(npc, point)) return timedOut(now)
                npc.moveControl.setWantedPosition(point.x, point.y, point.z, 1.0)
                return ActionUpdate.Running
            }
            if (covering) {
                state.sheltered = state.hidden(npc, npc.position())
                // Cover is kept only when the NPC ended up hidden; otherwise it is cleared.
                state.cover = if (state.sheltered) BlockPos.containing(point) else null
            }
            return done(now)
        }
        if (npc.navigation.isDone) {
            // Navigation finished short of the point. Within 2.5 blocks (6.25 squared) the move
            // control steps straight in; farther away a new path is planned, and an unreachable
            // point times out.
            if (npc.position().distanceToSqr(point) < LAST_STEP_SQR) {
                npc.moveControl.setWantedPosition(point.x, point.y, point.z, 1.0)
            } else {
                if (!canSearch() || !TacticalBudget.path(npc)) return ActionUpdate.Running
                val path = TacticalPositions.pathToPosition(npc, point)
                if (!TacticalPositions.reaches(path, point)) return timedOut(now)
                npc.navigation.moveTo(path, 1.0)
            }
        }
        return ActionUpdate.Running
    }

    /** Whether a path may be planned now; navigation that is not vehicle-aware always may. */
    private fun canSearch(): Boolean = (npc.navigation as? VehicleAwareNavigation)?.canPlan != false

    private companion object {
        const val MAX_FAILED = 4
        const val LAST_STEP_SQR = 2.5 * 2.5

        /** Escape-route probes tried outward from the threat: distance away, sideways offset. */
        val ESCAPE_PROBES = listOf(6.0 to 0.0, 12.0 to -6.0, 12.0 to 6.0, 18.0 to 0.0)
    }
}

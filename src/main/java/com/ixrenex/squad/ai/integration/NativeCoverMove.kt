package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.CoverFailure
import com.ixrenex.squad.ai.tactics.CoverMove
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverMechanics
import com.ixrenex.squad.entity.ai.CoverSearch
import com.ixrenex.squad.entity.ai.VehicleAwareNavigation
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

/**
 * MoveToCover action: searches for a cover point (or a fallback point away from the
 * threat), paths to it, steps onto it and records the found cover in [CoverState].
 * Points that are unsafe or cannot be reached are excluded from later searches; once
 * too many have been excluded the action fails.
 */
internal class NativeCoverMove(
    private val move: CoverMove,
    npc: NpcEntity,
    private val state: CoverState,
    private val threat: () -> Vec3?,
) : CoverAction(npc) {

    /**
     * Points excluded from later searches; its size is also what ends the action once it reaches
     * MAX_UNREACHABLE.
     */
    private val failed = HashSet<BlockPos>()
    private var target: BlockPos? = null
    private var stepping = 0

    override fun start(now: Long): ActionUpdate {
        claim.take(NpcActivity.COVER)
        // Cleared up front so cover from an earlier move is not kept while this one is in
        // progress.
        state.cover = null
        return tick(now)
    }

    override fun tick(now: Long): ActionUpdate {
        finished()?.let { return it }
        val level = npc.level() as? ServerLevel ?: return ActionUpdate.Failed("no_level")
        val from = threat() ?: return ActionUpdate.Failed("no_threat")
        val chosen = target
        if (chosen != null) return walk(chosen, now)
        // No target yet: wait until the navigator is able to plan.
        if (npc.navigation is VehicleAwareNavigation && !(npc.navigation as VehicleAwareNavigation).canPlan) return ActionUpdate.Running
        // Already standing on workable cover: nothing to move to.
        if (!move.fallBack &&
            CoverSearch.usable(npc, level, from, npc.blockPosition()) &&
            armourSafe(npc.position())
        ) return arrived(npc.blockPosition(), now)
        return search(level, from, now)
    }

    private fun search(level: ServerLevel, from: Vec3, now: Long): ActionUpdate {
        val found = if (move.fallBack) {
            CoverMechanics.fallbackAwayFrom(npc, from, failed)
        } else {
            (TickBudget.attempt(npc, TickBudget.Work.COVER) {
                CoverSearch.find(
                    npc, level, from, failed,
                    CoverSearch.Filter(reaches = { armourSafe(it) }),
                )
            } ?: return ActionUpdate.Running).value
        }
        // The cap is checked even when a point was found, so after 4 rejections the action fails
        // as "cover_unreachable".
        if (found == null || failed.size >= MAX_UNREACHABLE) {
            return fail(now, if (found == null) "no_cover" else "cover_unreachable")
        }
        // Without path budget the found point is not kept; the search runs again next tick.
        if (!TacticalBudget.path(npc)) return ActionUpdate.Running
        val standing = Vec3.atBottomCenterOf(found)
        val path = TacticalPositions.pathToPosition(npc, standing)
        // Fallback points skip the usability test and need only armour safety and a reaching path.
        val unsafeCover = !move.fallBack && !CoverSearch.usable(npc, level, from, found)
        if (!armourSafe(standing) || unsafeCover || !TacticalPositions.reaches(path, standing)) {
            DebugFlags.log(LogGroup.DIG, "{} cover point {} rejected: path end {} canReach={}", npc.uuid, found, path?.endNode, path?.canReach())
            // Excluding the point makes the next search pick another one; a failure comes only
            // from the cap or an empty search.
            failed.add(found)
            return ActionUpdate.Running
        }
        target = found
        // Only real cover claims a firing spot, never a fallback point.
        if (!move.fallBack) FiringSpots.claim(npc.uuid, standing)
        npc.navigation.moveTo(path, 1.0)
        CoverMechanics.markCoverChoice(level, found, if (move.fallBack) CoverMechanics.ORANGE else CoverMechanics.GREEN)
        return ActionUpdate.Running
    }

    private fun armourSafe(point: Vec3): Boolean =
        move.armour == null || NativeTactics.armourSheltered(npc, point)

    private fun walk(to: BlockPos, now: Long): ActionUpdate {
        if (CoverState.on(npc, to) && armourSafe(npc.position())) return arrived(to, now)
        // Nothing is decided while the path is still being followed or the navigator cannot plan.
        if (!npc.navigation.isDone || (npc.navigation as? VehicleAwareNavigation)?.canPlan == false) return ActionUpdate.Running

        // Navigation finished short of the point: if it is close, keep stepping onto
        // it for a limited number of ticks before giving the point up.
        if (npc.position().closerThan(to.center, 2.5)) {
            // Postfix check: stepOnto runs for 20 ticks (stepping 0 to 19); the next tick rejects
            // the point.
            if (stepping++ < STEP_TICKS) {
                npc.stepOnto(to)
                return ActionUpdate.Running
            }
        }
        DebugFlags.log(LogGroup.DIG, "{} cover point {} unreached from {} after {} step ticks", npc.uuid, to, npc.position(), stepping)
        // The target and step count are reset, so the next tick searches again without this point.
        failed.add(to)
        target = null
        stepping = 0
        return ActionUpdate.Running
    }

    private fun arrived(at: BlockPos, now: Long): ActionUpdate {
        npc.navigation.stop()
        state.cover = at
        state.coverSector = move.sector
        state.failure = null
        return finish.now(if (move.fallBack) "fell_back" else "in_cover", now)
    }

    private fun fail(now: Long, reason: String): ActionUpdate {
        state.failure = CoverFailure(move.sector, now)
        DebugFlags.log(LogGroup.DIG, "{} cover move failed: {} tried={}", npc.uuid, reason, failed.size)
        return ActionUpdate.Failed(reason)
    }

    override fun release(paused: Boolean) {
        // Navigation is stopped only on pause; any other release leaves it as it is.
        if (paused) npc.navigation.stop()
    }

    private companion object {
        /** Unreachable cover points excluded before the attempt is declared failed. */
        const val MAX_UNREACHABLE = 4

        /** Ticks spent stepping onto a nearby point before it is rejected. */
        const val STEP_TICKS = 20
    }
}

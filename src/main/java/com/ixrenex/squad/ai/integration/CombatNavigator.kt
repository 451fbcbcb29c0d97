/*
 * Steers an NPC toward a combat point, refusing any point or path that fails the caller's permits
 * filter, CombatPositionSafety, or the squad's tactical snapshot when the squad has one. navigate
 * tries four steps in order: keep a running path, stop on arrival, use a path handed in through
 * select, and only then plan a new one. Retry state is cleared on each success and recorded on
 * each failed search.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CombatPathRetry
import com.ixrenex.squad.entity.ai.VehicleAwareNavigation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

internal class CombatNavigator {
    private val retry = CombatPathRetry()
    private var selected: Path? = null

    /**
     * Extra filter applied to target points and path nodes; by default it accepts everything.
     */
    var permits: (Vec3) -> Boolean = { true }

    fun reset() {
        selected = null
        retry.reset()
    }

    fun forgetSelection() {
        selected = null
    }

    fun select(path: Path) {
        selected = path
    }

    /**
     * A point passes only if all three checks pass; the tactical check is skipped when the NPC has
     * no squad or snapshot.
     */
    fun safePosition(entity: NpcEntity, target: LivingEntity, point: Vec3): Boolean {
        val view = entity.currentSquad()?.tactics?.snapshot
        return permits(point) &&
            CombatPositionSafety.permits(
                shooter = entity.position(),
                position = point,
                target = target.position(),
                clearance = CombatPositionSafety.clearance(entity.npcClass),
            ) &&
            (view == null || TacticalPositions.safeDistance(entity, view, point))
    }

    fun safePath(entity: NpcEntity, target: LivingEntity, path: Path): Boolean {
        // Starts at index 1, so the first node is not run through permits.
        for (index in 1 until path.nodeCount) {
            if (!permits(Vec3.atBottomCenterOf(path.getNodePos(index)))) return false
        }
        val view = entity.currentSquad()?.tactics?.snapshot
        if (view != null && !TacticalPositions.safePath(entity, view, path)) {
            return false
        }
        return CombatPositionSafety.permitsPath(
            shooter = entity.position(),
            path = path,
            targets = listOf(target.position()),
            clearance = CombatPositionSafety.clearance(entity.npcClass),
        )
    }

    fun navigate(entity: NpcEntity, target: LivingEntity, point: Vec3): Boolean {
        // A running path that is still safe and still reaches the point is kept as is, so no new
        // path is requested.
        if (keeps(entity, target, point)) return true
        if (!safePosition(entity, target, point)) {
            entity.navigation.stop()
            return false
        }
        if (FiringPostArrival.reached(entity.position(), point)) {
            entity.navigation.stop()
            retry.reset()
            return true
        }
        // The selection is cleared before it is checked, so a path from select is tried at most
        // once, whether or not it is used.
        val found = selected
        selected = null
        if (found != null && TacticalPositions.reaches(found, point) && safePath(entity, target, found)) {
            retry.reset()
            return entity.navigation.moveTo(found, 1.0)
        }
        return search(entity, target, point)
    }

    private fun keeps(entity: NpcEntity, target: LivingEntity, point: Vec3): Boolean {
        val current = entity.navigation.path?.takeIf { !it.isDone } ?: return false
        if (!safePath(entity, target, current)) {
            entity.navigation.stop()
            return false
        }
        return TacticalPositions.reaches(current, point)
    }

    private fun search(entity: NpcEntity, target: LivingEntity, point: Vec3): Boolean {
        val request = CombatPathRetry.Request(entity.position(), point, target.uuid, target.position())
        // A request that the retry tracker rejects at this game time ends here without planning.
        if (!retry.permits(request, entity.level().gameTime)) return false
        if ((entity.navigation as? VehicleAwareNavigation)?.canPlan == false || !TacticalBudget.path(entity)) {
            return false
        }
        val path = TacticalPositions.pathToPosition(entity, point)
        if (TacticalPositions.reaches(path, point) && safePath(entity, target, path!!)) {
            retry.reset()
            return entity.navigation.moveTo(path, 1.0)
        }
        // The failed request is recorded with the game time so later permits calls can hold back
        // repeats, and any old path is stopped.
        retry.reject(request, entity.level().gameTime)
        entity.navigation.stop()
        return false
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.CrewDuty
import com.ixrenex.squad.ai.tactics.CrewWork
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MortarClaims
import net.minecraft.world.entity.Entity

/**
 * Carries out a mortar crew duty: serving, supplying, moving or reserving a tube.
 */
internal class CrewDutyAction(
    private val duty: CrewDuty,
    private val npc: NpcEntity,
    private val hand: CrewHand,
    world: FireSupportWorld,
) : ActionExecution, PlanExecutor {
    private val laying = TubeLaying(npc, hand, world)
    private val moves = CrewMoves(npc, hand, world, laying)

    override fun start(now: Long): ActionUpdate = tick(now)

    override fun tick(now: Long): ActionUpdate {
        when (duty.work) {
            CrewWork.OPERATE -> serve(fire = true, now)
            CrewWork.LOAD -> serve(fire = false, now)
            // When fetchShells returns false, the hand serves the tube without firing.
            CrewWork.FETCH_SHELLS -> if (!moves.fetchShells()) serve(fire = false, now)
            CrewWork.DISPLACE -> moves.displace(duty.to)
            CrewWork.FOLLOW -> moves.follow()
            // Serving starts only once takeTube returns true.
            CrewWork.TAKE_TUBE -> if (moves.takeTube(now)) serve(fire = false, now)
            CrewWork.RESERVE -> moves.reserve()
        }
        return ActionUpdate.Running
    }

    /**
     * Resume does nothing. Suspend and cancel both release the hand.
     */
    override fun resume(now: Long) {}
    override fun suspend(now: Long, reason: String) = hand.release()
    override fun cancel(now: Long, reason: String) = hand.release()

    private fun serve(fire: Boolean, now: Long) {
        // Without a tube or a crew slot on it, let go of the tube.
        val entity = hand.tube() ?: return hand.release()
        val role = MortarClaims.assign(entity, npc) ?: return hand.release()
        // With no shells, the hand fetches if fetchShells returns true. Otherwise it serves on,
        // and loading is skipped.
        if (npc.mortarShellsLeft <= 0 && moves.fetchShells()) return
        if (walkToPost(entity, role)) return
        hand.hold(crew = true, errand = false)
        // Stopped so the hand does not drift from its post while working.
        npc.navigation.stop()
        npc.lookControl.setLookAt(entity.x, entity.y + LOOK_HEIGHT, entity.z)
        // A loaded or firing tube takes no shell.
        if (!Ports.mortars.hasShell(entity) && !Ports.mortars.isFiring(entity)) {
            // The count drops only when a shell is loaded, so it never goes negative here.
            if (npc.mortarShellsLeft > 0) {
                Ports.mortars.loadShell(entity)
                npc.mortarShellsLeft -= 1
                DebugFlags.log(LogGroup.FIRE_SUPPORT, "{} event=shell_loaded tube={} shells_left={}", npc.uuid, entity.uuid, npc.mortarShellsLeft)
            }
        }
        // Only the operator fires, only under OPERATE, and only with a target.
        if (role == MortarClaims.Role.OPERATOR && fire) {
            duty.target?.let {
                laying.fire(entity, it, now)
            }
        }
    }

    /**
     * Gets the hand to where it serves. Returns whether the hand must keep walking
     * this tick instead of working the tube.
     *
     * The operator walks to the tube itself, other roles to the loading post.
     */
    private fun walkToPost(entity: Entity, role: MortarClaims.Role): Boolean {
        val distance = npc.distanceTo(entity)
        if (distance <= AT_TUBE) return false
        // post!! requires loadingPost to return a position for non-operator roles.
        val post = if (role == MortarClaims.Role.OPERATOR) entity.position() else hand.loadingPost(entity)
        hand.hold(crew = true, errand = true)
        // At 10 blocks the hand runs at 1.3, and at 5 blocks it walks at 1.0.
        val speed = if (distance > RUN_TO_TUBE_DISTANCE) 1.3 else 1.0
        // Direct steering is tried first. Path navigation is used only when steer returns false.
        if (!FiringPostArrival.steer(npc, post!!, speed)) npc.navigateTo(post, speed)
        return true
    }

    companion object {
        /** Within this distance of the tube the hand works instead of walking. */
        const val AT_TUBE = 2.5

        /** Beyond this distance the hand runs to its post. */
        private const val RUN_TO_TUBE_DISTANCE = 8.0
        private const val LOOK_HEIGHT = 0.5
    }
}

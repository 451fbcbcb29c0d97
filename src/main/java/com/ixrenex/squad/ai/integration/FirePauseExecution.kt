package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.FirePause
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity

/**
 * Native terminal execution of a [FirePause] leg. Completes as soon as the actor
 * fires, has no target in sight after 10 ticks, or 60 ticks pass; every outcome
 * also counts the leg for the actor in the world's leg tally.
 */
class FirePauseExecution(
    private val npc: NpcEntity,
    private val world: NativeTactics.World,
    private val pause: FirePause,
) : ActionExecution {

    private var startedAt = 0L

    private fun update(now: Long): ActionUpdate {
        val waited = now - startedAt
        val reason = when {
            // Requiring waited > 0 means firing never counts on the start call. The recent-fire
            // window equals the ticks elapsed.
            waited > 0 && npc.firedRecently(waited.toInt()) -> "fired"
            // A null target counts as no line of sight. Checks run in order: fired, then
            // no_target, then timeout.
            npc.target?.let { npc.sensing.hasLineOfSight(it) } != true && waited >= 10 -> "no_target"
            // Example: with a target still in sight, waited 60 completes as timeout.
            waited < MAX_TICKS -> return ActionUpdate.Running
            else -> "timeout"
        }
        // Adds one per finished pause, starting from 1 when the actor has no entry yet.
        world.legs.merge(npc.uuid, 1, Int::plus)
        DebugFlags.log(
            LogGroup.ORDER,
            "[htn] actor={} event=fire_pause_done leg={} reason={} waited={}",
            npc.uuid, pause.leg, reason, waited,
        )
        return ActionUpdate.Completed(listOf(ActionEvidence("fire_pause_$reason", now)))
    }

    override fun start(now: Long): ActionUpdate {
        startedAt = now
        return update(now)
    }

    override fun tick(now: Long): ActionUpdate = update(now)

    override fun suspend(now: Long, reason: String) = Unit

    override fun resume(now: Long) = Unit

    override fun cancel(now: Long, reason: String) = Unit

    private companion object {
        const val MAX_TICKS = 60L
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.EngageMove
import com.ixrenex.squad.ai.tactics.EngageUnit
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity

import net.minecraft.world.entity.LivingEntity

/**
 * Base for one engage move: each tick runs [step] against the live target and reports
 * completion recorded through [done]. Cancelling releases the held spot.
 */
internal abstract class EngageAction(
    protected val npc: NpcEntity,
    protected val state: EngageState,
    /** Whether the move uses the sidearm; passed to [EngageState.begin] on start. */
    private val sidearm: Boolean
) : ActionExecution {

    private val finish = Finish()

    protected val clock: Int get() = npc.tickCount

    override fun start(now: Long): ActionUpdate {
        // Resets the engagement state if the order or weapon changed.
        state.begin(sidearm)
        // Start also runs the first tick, so the move acts in the same tick it begins.
        return tick(now)
    }

    override fun tick(now: Long): ActionUpdate {
        // A finished move reports its result first.
        finish.ready()?.let { return it }
        val target = npc.target
        // With no live target the move stays Running without stepping, so it cannot complete until
        // a target returns.
        if (target == null || !target.isAlive) return ActionUpdate.Running
        step(target)
        return ActionUpdate.Running
    }

    /** One tick's movement/aim against the live target. */
    protected abstract fun step(target: LivingEntity)

    /** Counts a completed unit, records the result and logs it. */
    protected fun done(kind: String) {
        state.finished()
        finish.now(kind, npc.level().gameTime)
        if (DebugFlags.on(LogGroup.ORDER)) {
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] actor={} event=engage_unit_done move={} reason={}",
                npc.uuid, javaClass.simpleName, kind
            )
        }
    }

    /**
     * Suspending keeps the held spot and its claim. Only cancel releases them.
     */
    override fun suspend(now: Long, reason: String) {}
    override fun resume(now: Long) {}

    override fun cancel(now: Long, reason: String) {
        // Cancelling releases the held spot.
        state.letGo()
    }

    companion object {
        /** Base hold before the post goes stale: 3s + jitter 0..2s. */
        const val HOLD_MIN_TICKS = 60
        const val HOLD_JITTER_TICKS = 40
        /**
         * 25 ticks is 1.25s at 20 ticks per second.
         */
        const val BOUND_MOVE_TICKS = 25

        fun of(unit: EngageUnit, npc: NpcEntity, state: EngageState): EngageAction {
            // Constrain before building the move.
            state.constrain(unit.armour)
            // The when is exhaustive over EngageMove. RESEARCH_SPOT and HOLD_SPOT differ only in
            // newSpot.
            return when (unit.move) {
                EngageMove.OPEN_FIRE -> OpenFire(npc, state, unit.sidearm)
                EngageMove.FOLIAGE_FIRE -> FoliageFire(npc, state, unit.sidearm)
                EngageMove.ADVANCE_FROM_POST -> AdvanceFromPost(npc, state, unit.sidearm)
                EngageMove.JOIN_FIRE -> JoinFire(npc, state, unit.sidearm)
                EngageMove.CLOSE_IN -> CloseIn(npc, state, unit.sidearm)
                EngageMove.SIDESTEP -> Sidestep(npc, state, unit.sidearm)
                EngageMove.KEEP_AWAY -> KeepAway(npc, state, unit.sidearm)
                EngageMove.RESEARCH_SPOT -> HoldSpot(npc, state, unit.sidearm, research = true)
                EngageMove.HOLD_SPOT -> HoldSpot(npc, state, unit.sidearm, research = false)
                EngageMove.RETURN_TO_AREA -> ReturnToArea(npc, state, unit.sidearm)
            }
        }
    }
}

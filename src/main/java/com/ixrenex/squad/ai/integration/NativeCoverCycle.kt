/*
 * Runs one cover cycle for an NPC as a tick-driven state machine: wait in cover, maybe peek out
 * and shoot, then return. DWELL waits a jittered delay, then picks a peek spot toward a known
 * target or, when fire is incoming and the held gun has ammo, toward the incoming fire point for a
 * blind reply. PEEK_OUT walks to a blind spot, PEEKING holds a spot while there is something to
 * shoot, and BACK returns to the cover block. The shared CoverState supplies the cover and
 * receives the cycle count on finishing. The until deadline is reused: DWELL waits for it, later
 * phases stop at it.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.CoverCycle
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverPeekSearch

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

internal class NativeCoverCycle(
    private val cycle: CoverCycle,
    npc: NpcEntity,
    private val state: CoverState
) : CoverAction(npc) {
    private enum class Phase { DWELL, PEEK_OUT, PEEKING, BACK }

    private var phase = Phase.DWELL
    /**
     * Tick deadline for the current phase, compared against npc.tickCount.
     */
    private var until = 0
    /**
     * Peek spot being walked to or held; cleared when ducking back.
     */
    private var peekAt: Vec3? = null
    /**
     * True when the peek answers incoming fire rather than a known target; such a peek ends as
     * soon as fire is no longer pending.
     */
    private var blind = false
    private val points = PeekPoints(npc, cycle.armour)

    override fun start(now: Long): ActionUpdate {
        claim.take(NpcActivity.COVER)
        phase = Phase.DWELL
        // Dwell lasts 20 to 49 ticks, since nextInt(30) yields 0 to 29.
        until = npc.tickCount + DWELL_TICKS + npc.random.nextInt(DWELL_JITTER)
        return ActionUpdate.Running
    }

    override fun tick(now: Long): ActionUpdate {
        finished()?.let { return it }
        val level = npc.level() as? ServerLevel ?: return ActionUpdate.Failed("no_level")
        // Losing the cover block ends the cycle whatever phase is active.
        val cover = state.cover ?: return done(now)
        return when (phase) {
            Phase.DWELL -> dwell(level, cover, now)
            Phase.PEEK_OUT -> peekOut(now)
            Phase.PEEKING -> peeking(now)
            Phase.BACK -> back(cover, now)
        }
    }

    private fun dwell(level: ServerLevel, cover: BlockPos, now: Long): ActionUpdate {
        if (npc.tickCount < until) return ActionUpdate.Running
        val targetKnown = points.knownTarget()
        if (targetKnown != null) {
            // With no spot yet, a search still in progress keeps DWELL running and retries next
            // tick, because until has already passed; otherwise the cycle ends.
            val peek = points.find(level, cover, targetKnown.second, targetKnown.first, false)
                ?: return if (points.searching) ActionUpdate.Running else done(now)
            blind = false
            return beginPeek(peek, PEEK_TICKS)
        }
        val incoming = npc.incomingFire
        val fireAt = incoming.point(level.gameTime)
        // A blind peek needs a known fire point, a still-pending reply and a gun in hand with
        // ammo.
        if (fireAt != null && incoming.pending(level.gameTime)) {
            val gun = Ports.guns.inHand(npc)
            if (gun != null && gun.hasAmmo()) {
                val peek = points.find(level, cover, fireAt, null, true)
                    ?: return if (points.searching) ActionUpdate.Running else done(now)
                blind = true
                // Unlike a targeted peek, COVER stays claimed until the NPC reaches the spot; the
                // 100-tick deadline bounds the walk.
                phase = Phase.PEEK_OUT
                peekAt = peek.point
                claim.take(NpcActivity.PEEK)
                until = npc.tickCount + BLIND_PEEK_TICKS
                npc.navigation.moveTo(peek.path, 1.0)
                return ActionUpdate.Running
            }
        }
        // Nothing to shoot at, so the cycle ends after a plain dwell.
        return done(now)
    }

    private fun beginPeek(peek: CoverPeekSearch.Result, ticks: Int): ActionUpdate {
        phase = Phase.PEEKING
        peekAt = peek.point
        claim.take(NpcActivity.PEEK)
        claim.drop(NpcActivity.COVER)
        until = npc.tickCount + ticks
        npc.navigation.moveTo(peek.path, 1.0)
        return ActionUpdate.Running
    }

    private fun peekOut(now: Long): ActionUpdate {
        if (npc.tickCount >= until) return duck(now)
        val spot = peekAt ?: return duck(now)
        // Navigation is reissued only after the last path finishes, so the NPC keeps closing the
        // gap without restarting a path every tick.
        if (npc.position().distanceTo(spot) > 1.0) {
            if (npc.navigation.isDone) npc.navigateTo(spot, 1.0)
            return ActionUpdate.Running
        }
        // Arrived: open a 60-tick PEEKING window and start the reply to incoming fire.
        phase = Phase.PEEKING
        until = npc.tickCount + BLIND_REPLY_TICKS
        npc.incomingFire.beginReply(npc.level().gameTime)
        claim.drop(NpcActivity.COVER)
        return ActionUpdate.Running
    }

    private fun peeking(now: Long): ActionUpdate {
        val gameTime = npc.level().gameTime
        if (blind && !npc.incomingFire.pending(gameTime)) return duck(now)
        val aim = npc.target?.takeIf { it.isAlive }
        // Answering holds while a reply is active and there is no live target or it is not visible
        // within 128 blocks; a visible live target keeps the peek on its own.
        val answering = npc.incomingFire.replying(gameTime) &&
            (aim == null || !DetectionSightline.canSeeWithin(npc, aim, 128.0))
        // Stay out until the deadline while there is a target or fire to answer.
        if (npc.tickCount < until && (answering || aim != null)) return ActionUpdate.Running
        return duck(now)
    }

    private fun duck(now: Long): ActionUpdate {
        // Clears peek state and ends the reply so the next peek starts fresh, then reclaims COVER
        // before walking back.
        points.reset()
        peekAt = null
        claim.drop(NpcActivity.PEEK)
        npc.incomingFire.endReply()
        claim.take(NpcActivity.COVER)
        phase = Phase.BACK
        until = npc.tickCount + BACK_TICKS
        val cover = state.cover ?: return done(now)
        npc.walkTo(cover)
        return ActionUpdate.Running
    }

    private fun back(cover: BlockPos, now: Long): ActionUpdate {
        // Ends once standing on the cover or after 80 ticks, even if the cover was never reached.
        if (CoverState.on(npc, cover) || npc.tickCount >= until) return done(now)
        // Close to the cover with the path finished, step straight onto the cell instead of
        // pathing again.
        if (npc.navigation.isDone && npc.position().closerThan(cover.center, 2.5)) {
            npc.stepOnto(cover)
        } else {
            npc.navigateTo(Vec3.atBottomCenterOf(cover), 1.0)
        }
        return ActionUpdate.Running
    }

    private fun done(now: Long): ActionUpdate {
        npc.navigation.stop()
        // Stores the next cycle number in the shared state.
        state.cycles = cycle.number + 1
        return finish.now("cover_cycle", now)
    }

    override fun release(paused: Boolean) {
        // The reply always ends; navigation stops only when paused.
        npc.incomingFire.endReply()
        if (paused) npc.navigation.stop()
    }

    private companion object {
        const val DWELL_TICKS = 20
        const val DWELL_JITTER = 30
        const val PEEK_TICKS = 50
        const val BLIND_PEEK_TICKS = 100
        const val BLIND_REPLY_TICKS = 60
        const val BACK_TICKS = 80
    }
}

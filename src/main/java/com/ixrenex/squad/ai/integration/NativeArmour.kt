/*
 * Runs one step of an NPC's response to enemy armour as a cover action, passing each tick to that
 * step's handler until the step finishes, times out or loses its contact. A shared ArmourState
 * carries the cover block, sortie spot, commitment and running owner from one step to the next.
 * Each instance reads what earlier steps stored and records its own outcome through state.complete
 * or the failure helpers. ArmourWalk handles the movement steps and calls back into done and
 * timedOut. start runs first, resume restores ownership and claims after a pause, and release
 * undoes them.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.ArmourCommitment
import com.ixrenex.squad.ai.tactics.ArmourResponse
import com.ixrenex.squad.ai.tactics.ArmourStep
import com.ixrenex.squad.ai.tactics.ArmourUnit
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverPeekSearch
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Executes one armour-response step (cover, sortie, fire, return, escape or hold) for an NPC.
 */
internal class NativeArmour(
    private val unit: ArmourUnit,
    npc: NpcEntity,
    private val state: ArmourState,
) : CoverAction(npc) {
    /**
     * Position at construction time; the sortie spot filter is measured from it, and it gives the
     * fallback base block when no cover is stored.
     */
    private val origin = npc.position()
    /**
     * Only done sets this; release keeps the firing spot reserved once the step has completed,
     * unless it is paused.
     */
    private var completed = false

    /** Sortie destination once a peek spot has been found. */
    private var target: Vec3? = null
    private var started = 0
    /**
     * Launcher rounds counted when a launcher FIRE step starts; a lower count later shows that a
     * round was fired.
     */
    private var launcherRounds = 0
    /** Peek search kept between ticks until it finds a spot or is exhausted. */
    private var peek: CoverPeekSearch? = null
    private val walking = ArmourWalk(npc, state, ::done, ::timedOut)

    override fun start(now: Long): ActionUpdate {
        // Ownership is recorded so that release clears running only while this instance still owns
        // it.
        state.runningOwner = this
        state.running = unit.step
        started = npc.tickCount
        if (unit.step == ArmourStep.FIRE && unit.launcher) launcherRounds = launcherRounds(npc)
        if (unit.step == ArmourStep.SORTIE) {
            // The current block is stored as cover only when none is stored yet and the NPC is
            // hidden where it stands.
            if (state.cover == null && state.hidden(npc, npc.position())) state.cover = npc.blockPosition()
            state.sortieLauncher = unit.launcher
            state.sortie = null
            // An existing commitment is kept, so a repeated sortie does not reset its contact and
            // cycle.
            if (state.commitment == null) state.commitment = ArmourCommitment(unit.contact, unit.cycle)
        }
        restoreClaims()
        return tick(now)
    }

    private fun restoreClaims() {
        claim.take(NpcActivity.COVER)
        // FIRE and HOLD swap the cover claim for a peek claim; every other step keeps cover.
        if (unit.step == ArmourStep.FIRE || unit.step == ArmourStep.HOLD) {
            claim.drop(NpcActivity.COVER); claim.take(NpcActivity.PEEK)
        }
    }

    override fun resume(now: Long) {
        state.runningOwner = this
        state.running = unit.step
        // Reserves the stored cover spot again, since release frees it on pause.
        state.cover?.let { FiringSpots.claim(npc.uuid, Vec3.atBottomCenterOf(it), state.reservation) }
        restoreClaims()
    }

    override fun tick(now: Long): ActionUpdate {
        finished()?.let { return it }
        // If the shared state has moved to another contact, this step fails instead of acting on
        // the old one.
        if (state.contact != unit.contact) return ActionUpdate.Failed("armour_contact_changed")
        // Every step is capped at UNIT_TICKS (200), measured from started; HOLD ends sooner, at
        // 40.
        if (npc.tickCount - started >= UNIT_TICKS) return timedOut(now)
        return when (unit.step) {
            ArmourStep.COVER -> walking.cover(now)
            ArmourStep.SORTIE -> sortie(now)
            ArmourStep.FIRE -> fire(now)
            ArmourStep.RETURN -> walking.returning(now)
            ArmourStep.ESCAPE -> walking.escape(now)
            ArmourStep.HOLD -> if (npc.tickCount - started >= HOLD_TICKS) done(now) else ActionUpdate.Running
        }
    }

    private fun sortie(now: Long): ActionUpdate {
        target?.let { return walking.walk(it, now, false, !unit.launcher) }
        val enemy = targetEnemy() ?: run { state.sortieFailed(now); return done(now) }
        if (unit.launcher) {
            npc.target = enemy.first
            if (!AntiArmourKit.isLauncher(npc.mainHandItem)) {
                DebugFlags.log(LogGroup.VEHICLE, "{} event=launcher_raised at={} rounds={}", npc.uuid, enemy.first.uuid, launcherRounds(npc))
            }
            AntiArmourKit.wield(npc, true)
        }
        val base = state.cover ?: BlockPos.containing(origin)
        // The search is built once and kept in peek, so its progress carries across ticks. A spot
        // must pass lateralOrBack from the origin against the source, and without a launcher it
        // must also be hidden.
        val search = peek ?: CoverPeekSearch(base, enemy.second, enemy.first.uuid, false, true) { spot ->
            ArmourResponse.lateralOrBack(origin.point(), state.source.point(), spot.point()) &&
                (unit.launcher || state.hidden(npc, spot))
        }.also { peek = it }
        val found = search.find(npc, npc.level() as ServerLevel, enemy.second, enemy.first)
        // While no spot is found, the step keeps running until the search is exhausted, and then
        // the sortie is marked failed.
        if (found == null) return if (search.exhausted) { state.sortieFailed(now); done(now) }
        else ActionUpdate.Running
        // Fire needs this stored spot and completes at once while state.sortie is null.
        state.sortie = found
        target = found.point
        npc.navigation.moveTo(found.path, 1.0)
        return ActionUpdate.Running
    }

    /** Contact-derived target; a launcher may retain a known hull during a visual break. */
    private fun targetEnemy(): Pair<LivingEntity, Vec3>? {
        val level = npc.level() as ServerLevel
        // A launcher looks up the contact entity by id, while any other unit uses the NPC's
        // current target.
        val enemy = (if (unit.launcher) level.getEntity(unit.contact.id) as? LivingEntity else npc.target)
            ?: return null
        if (!enemy.isAlive || !npc.isEnemy(enemy)) return null
        // Without a launcher, ground armour is not a target for this step.
        if (!unit.launcher && VehicleTargeting.isGroundArmour(enemy)) return null
        if (DetectionSightline.canSee(npc, enemy)) {
            npc.rememberVisible(enemy)
            return enemy to enemy.eyePosition
        }
        // Out of sight, a launcher aims at the stored eye position in state; other units need a
        // remembered eye position or get null.
        return if (unit.launcher) enemy to state.eye
        else npc.rememberedEye(enemy)?.let { enemy to it }
    }

    private fun fire(now: Long): ActionUpdate {
        npc.navigation.stop()
        // Fire ends at once when there is no sortie spot or the anti-armour weapon is not loaded.
        if (state.sortie == null || !AntiArmourKit.loaded(npc)) return done(now)
        if (!unit.launcher && !state.hidden(npc, npc.position())) {
            // Exposed without a launcher: fall back to cover.
            claim.take(NpcActivity.COVER); claim.drop(NpcActivity.PEEK); return done(now)
        }
        val enemy = targetEnemy() ?: return done(now)
        npc.target = enemy.first
        if (unit.launcher) AntiArmourKit.wield(npc, true)
        // A launcher that has fired a round is done; otherwise hold until FIRE_TICKS pass.
        val spent = unit.launcher && launcherRounds(npc) < launcherRounds
        if (!spent && npc.tickCount - started < FIRE_TICKS) return ActionUpdate.Running
        return done(now)
    }

    internal fun timedOut(now: Long): ActionUpdate {
        when (unit.step) {
            ArmourStep.COVER -> state.failed(now, false)
            ArmourStep.SORTIE -> { state.sortie = null; state.sortieFailed(now) }
            ArmourStep.RETURN -> { state.cover = null; state.sheltered = false }
            ArmourStep.ESCAPE -> state.failed(now, true)
            else -> {}
        }
        return done(now)
    }

    internal fun done(now: Long): ActionUpdate {
        npc.navigation.stop()
        completed = true
        state.complete(unit.step, unit.cycle)
        return finish.now("armour_${unit.step.name.lowercase()}", now)
    }

    /**
     * Marks a return due when a committed sortie or fire step stops, and frees the firing spot
     * unless the step completed or is only paused.
     */
    override fun release(paused: Boolean) {
        // Stopping a sortie or fire step for the committed contact sets returnDue, whether or not
        // the step completed.
        if (state.commitment?.contact == unit.contact && (unit.step == ArmourStep.SORTIE || unit.step == ArmourStep.FIRE))
            state.returnDue = true
        npc.navigation.stop()
        if (state.runningOwner === this) { state.running = null; state.runningOwner = null }
        // A paused or unfinished step frees its firing spot; a completed step keeps it.
        if (!completed || paused) FiringSpots.release(npc.uuid, state.reservation)
    }

    private companion object {
        /** Maximum ticks a single step may run before it times out. */
        const val UNIT_TICKS = 200

        /** Longest dwell in the fire step before it completes. */
        const val FIRE_TICKS = 50

        /** Ticks the hold step waits before completing. */
        const val HOLD_TICKS = 40
    }
}

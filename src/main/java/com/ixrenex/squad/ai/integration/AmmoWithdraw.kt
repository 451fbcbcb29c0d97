/*
 * Moves an NPC whose gun is empty away from its target until the gun in hand has rounds again or
 * no living enemy remains. Each tick first checks for completion, then refreshes the retreat
 * through AmmoRetreat.begin, yields to cover or peek and to the mandatory-rule gate, and lets a
 * squad rally point take priority over its own search. Footing holds the movement state: the
 * current destination, whether it is cover, the path it started and the cover blocks that failed.
 * Stopping releases the RESUPPLY claim and resets the retreat only when the gun is not known to be
 * empty.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.combat.TickBudget
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.AmmoRetreat
import com.ixrenex.squad.entity.ai.CoverSearch
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRuleOwner
import com.ixrenex.squad.entity.ai.MandatoryRules
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.util.DefaultRandomPos
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

class AmmoWithdraw(
    private val level: ServerLevel,
    private val npc: NpcEntity,
    retreat: AmmoRetreat,
) : ActionExecution, PlanExecutor, MandatoryRuleOwner {
    override val rule = MandatoryRule.OUT_OF_AMMO
    private val feet = Footing(retreat)
    /**
     * Tick before which no new cover or away step is searched; zero lets the next tick search at
     * once.
     */
    private var nextStep = 0L
    /**
     * Last mode written by trace, so a mode is logged once per change rather than every tick.
     */
    private var lastMode: String? = null

    override fun start(now: Long): ActionUpdate {
        FiringSpots.release(npc.uuid)
        DebugFlags.log(LogGroup.AMMO, "{} ({}) out of ammo, running from {}", npc.uuid, npc.npcClass, npc.target?.name?.string)
        begin(now)
        return tick(now)
    }

    /**
     * Completion is tested before anything is claimed, so an NPC that has reloaded ends without
     * taking RESUPPLY. Every path through this method except completion returns Running, including
     * a spent retreat limit.
     */
    override fun tick(now: Long): ActionUpdate {
        finished(now)?.let { return it }
        val target = npc.target ?: return ActionUpdate.Running
        begin(now)
        if (npc.holdsAny(NpcActivity.COVER, NpcActivity.PEEK) ||
            !MandatoryRules.may(MandatoryRule.OUT_OF_AMMO, npc)) {
            return ActionUpdate.Running
        }
        npc.claim(NpcActivity.RESUPPLY, this)
        if (rally(now)) return ActionUpdate.Running
        val bounds = feet.retreat
        // When the retreat's limit is spent the NPC holds where it stands but the action stays
        // Running until ammo or the enemy changes.
        if (bounds.exhausted(npc.position(), now)) {
            val event = feet.hold(npc, "limit_reached")
            trace(now, event, npc.position())
            return ActionUpdate.Running
        }
        // A cover arrival logs and holds; a step is searched only when nothing is under way and
        // the cooldown has passed.
        val arrival = feet.underWay(npc)?.let { trace(now, it, npc.position()) }
        if (arrival != null || feet.moving(npc) || now < nextStep) return ActionUpdate.Running
        nextStep = now + REPATH_TICKS
        val event = feet.step(npc, level, target)
        // Nothing to do this tick: retry shortly instead of waiting a full repath interval
        if (event != null) trace(now, event.first, event.second) else nextStep = now + 2
        return ActionUpdate.Running
    }

    /**
     * Returns null to keep going. With no gun in hand, hasAmmo() yields null rather than false, so
     * the action completes as "rounds_again".
     */
    private fun finished(now: Long): ActionUpdate? {
        val target = npc.target?.takeIf { it.isAlive }
        // Keep withdrawing only while a living enemy remains and the gun in hand is empty
        if (target != null && Ports.guns.inHand(npc)?.hasAmmo() == false) return null
        stop()
        return ActionUpdate.Completed(listOf(ActionEvidence(if (target == null) "no_enemy" else "rounds_again", now, "")))
    }

    /**
     * A squad retreat point overrides the NPC's own search whenever present, always returning
     * true. It repaths every REPATH_TICKS or once navigation finishes, and own records the path so
     * stop can cancel it.
     */
    private fun rally(now: Long): Boolean {
        val point = npc.retreatPoint() ?: return false
        val slot = SquadAreas.rallySlot(npc, point)
        trace(now, "ordered_retreat", slot)
        if (now >= nextStep || npc.navigation.isDone) {
            nextStep = now + REPATH_TICKS
            npc.navigateTo(slot, SPEED)
            feet.own(npc)
        }
        return true
    }

    /**
     * Runs only when AmmoRetreat.begin returns true; that clears destination, failed cover and the
     * cooldown.
     */
    private fun begin(now: Long) {
        val squad = npc.currentSquad()
        if (!feet.retreat.begin(npc.position(), now, squad?.id, squad?.orderStamp)) return
        feet.reset(npc)
        lastMode = null
        nextStep = 0L
        trace(now, "started", npc.position())
    }

    private fun trace(now: Long, mode: String, point: Vec3) {
        if (lastMode == mode) return
        lastMode = mode
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] {} squad={} tick={} event=ammo_retreat mode={} origin={} position={} destination={} target={}",
            npc.uuid, npc.currentSquad()?.id, now, mode, feet.retreat.origin, npc.position(), point, npc.target?.uuid,
        )
    }

    /**
     * When the gun is known to be empty the AmmoRetreat state is left untouched, so a suspended
     * retreat resumes from it.
     */
    private fun stop() {
        feet.stopOwnedPath(npc)
        npc.release(NpcActivity.RESUPPLY, this)
        if (Ports.guns.inHand(npc)?.hasAmmo() != false) feet.retreat.reset()
    }
    override fun suspend(now: Long, reason: String) = stop()
    override fun resume(now: Long) {}
    override fun cancel(now: Long, reason: String) = stop()

    private class Footing(val retreat: AmmoRetreat) {
        private var destination: Vec3? = null
        private var hiding = false
        private var ownedPath: Path? = null
        private val failedCover = HashSet<BlockPos>()
        fun own(npc: NpcEntity) { ownedPath = npc.navigation.path }
        fun reset(npc: NpcEntity) {
            stopOwnedPath(npc)
            destination = null
            failedCover.clear()
        }
        // Only reaching cover produces an event; reaching a plain withdraw point within 2 blocks
        // returns null and is cleared by moving.
        fun underWay(npc: NpcEntity): String? {
            val target = destination ?: return null
            val arrived = if (hiding) FiringPostArrival.reached(npc.position(), target)
                else npc.position().distanceTo(target) <= 2.0
            return if (arrived && hiding) hold(npc, "cover_reached") else null
        }
        // For cover the NPC is steered first, then the path is followed. If navigation ends short
        // of cover, that block joins failedCover so later searches skip it. Each other case clears
        // the destination.
        fun moving(npc: NpcEntity): Boolean {
            val target = destination ?: return false
            val arrived = if (hiding) FiringPostArrival.reached(npc.position(), target)
                else npc.position().distanceTo(target) <= 2.0
            if (!arrived && hiding && FiringPostArrival.steer(npc, target, SPEED)) return true
            if (!arrived && !npc.navigation.isDone) return true
            if (!arrived && hiding) failedCover += BlockPos.containing(target)
            destination = null
            return false
        }
        // Returns null when TickBudget refuses the cover search, which makes tick retry after 2
        // ticks. Cover wins if a path to it starts. Otherwise up to AWAY_TRIES random points are
        // kept if permitted, free of grenade danger and horizontally farther from the target than
        // the NPC, and the farthest is taken. Example: NPC 5 blocks out, candidates at 4, 9 and 12
        // give 12.
        fun step(npc: NpcEntity, level: ServerLevel, target: LivingEntity): Pair<String, Vec3>? {
            val search = TickBudget.attempt(npc, TickBudget.Work.COVER) {
                CoverSearch.find(npc, level, target.position(), failedCover, CoverSearch.Filter(retreat::permits))
            } ?: return null
            val cover = search.value
            if (cover != null && move(npc, Vec3.atBottomCenterOf(cover), true)) return "seek_cover" to Vec3.atBottomCenterOf(cover)
            if (cover != null) failedCover += cover
            val away = buildList {
                repeat(AWAY_TRIES) {
                    DefaultRandomPos.getPosAway(npc, STEP, VERTICAL, target.position())?.let(::add)
                }
            }.filter { point -> retreat.permits(point) && !GrenadeHazard.threatens(level, point) }
                .filter { point -> point.subtract(target.position()).horizontalDistance() > npc.position().subtract(target.position()).horizontalDistance() }
                .maxByOrNull { it.subtract(target.position()).horizontalDistance() }
            if (away != null && move(npc, away, false)) return "withdraw" to away
            return hold(npc, "no_safe_step") to npc.position()
        }
        fun hold(npc: NpcEntity, reason: String): String {
            retreat.hold()
            stopOwnedPath(npc)
            return reason
        }
        // Navigation is stopped only if it still runs the path this class started, so a path set
        // by other code is not cut off.
        fun stopOwnedPath(npc: NpcEntity) {
            if (ownedPath != null && npc.navigation.path == ownedPath) npc.navigation.stop()
            ownedPath = null
        }
        private fun move(npc: NpcEntity, point: Vec3, hidden: Boolean): Boolean {
            if (!npc.navigation.moveTo(point.x, point.y, point.z, SPEED)) return false
            ownedPath = npc.navigation.path
            destination = point
            hiding = hidden
            return true
        }
    }

    /**
     * STEP and VERTICAL are the horizontal and vertical ranges passed to getPosAway; REPATH_TICKS
     * is the gap between searches.
     */
    private companion object {
        const val STEP = 16
        const val VERTICAL = 7
        const val AWAY_TRIES = 6
        const val REPATH_TICKS = 30L
        const val SPEED = 1.4
    }
}

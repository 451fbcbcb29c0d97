/*
 * Decides which NPCs leave to restock ammunition and drives each trip. Observe runs per NPC: it
 * sets the empty-gun fact, periodically reallocates the trip set of the NPC's squad (or of the
 * lone NPC) through Resupply.pick, and gives allocated NPCs a TRIP fact at their nearest supply.
 * The Trip action walks there until ammo is topped up, or fails when the supply is gone or
 * progress stalls. Ending a trip drops the NPC from its set and forces a rescan, and a successful
 * squad trip leaves return state that counts as away until it is over.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.Resupply
import com.ixrenex.squad.ai.tactics.SupplyCandidate
import com.ixrenex.squad.ai.tactics.SupplyFacts
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.ai.AmmoRetreat
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRuleOwner
import com.ixrenex.squad.entity.ai.MandatoryRules
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadReports
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * True when the NPC must not be sent off for supplies: it is riding, busy with a role, or holds a
 * vehicle, mortar, drone, dug-in or heal activity.
 */
private fun vetoed(npc: NpcEntity): Boolean =
    npc.isPassenger || npc.busyWithRole()
        || npc.holdsAny(NpcActivity.VEHICLE, NpcActivity.MORTAR_CREW, NpcActivity.DRONE, NpcActivity.DUG_IN, NpcActivity.HEAL)

/** True when a free NPC with a live target holds a gun that is out of ammo. */
private fun empty(npc: NpcEntity): Boolean {
    // Riders and vehicle, mortar or drone crew never count as empty, whatever they hold.
    if (npc.isPassenger || npc.holdsAny(NpcActivity.VEHICLE, NpcActivity.MORTAR_CREW, NpcActivity.DRONE)) return false
    val target = npc.target
    if (target == null || !target.isAlive) return false
    val gun = Ports.guns.inHand(npc)
    // No gun in hand counts as not empty; only a held gun without ammo does.
    return gun != null && !gun.hasAmmo()
}

/**
 * 補給対象を HTN が自動選択する。
 * squad では一度に補給へ出す兵数に上限を設ける。
 */
internal class SupplyCare(private val level: ServerLevel) {
    /**
     * Trip bookkeeping keyed by squad id; all members share one entry, so allocation runs at most
     * once per SCAN_TICKS for the whole squad, triggered by whichever member is observed first.
     */
    private val squads = HashMap<UUID, SquadTrips>()
    /**
     * Same bookkeeping for NPCs without a squad, keyed by the NPC's own id, so each such pool
     * holds only that NPC.
     */
    private val lone = HashMap<UUID, SquadTrips>()
    /**
     * NPC id to the tick until which it is excluded from candidacy after a stalled trip; entries
     * are purged at the start of allocate.
     */
    private val unreachable = HashMap<UUID, Long>()
    /**
     * NPCs whose Trip has started and not yet ended or been cancelled; keeps them eligible in
     * allocate while their ammo rises past the candidate tests.
     */
    private val running = HashSet<UUID>()
    /**
     * AmmoRetreat state per NPC, handed to withdrawal and dropped once the NPC holds a gun with
     * ammo.
     */
    private val retreats = HashMap<UUID, AmmoRetreat>()
    /**
     * Squad members walking back after a completed trip; they are counted as away for
     * Resupply.pick until Return.over or candidate releases them.
     */
    private val returning = HashMap<UUID, Return>()

    fun observe(facts: FactSnapshot, npc: NpcEntity, now: Long): FactSnapshot {
        var result = facts
        // 弾のある銃を持っていれば撤退状態を解除する。
        if (Ports.guns.inHand(npc)?.hasAmmo() == true) retreats.remove(npc.uuid)
        // The EMPTY fact is only ever set to true here; a non-empty NPC leaves the incoming value
        // untouched.
        if (empty(npc)) result = result.observe(SupplyFacts.EMPTY, true)
        val squad = npc.currentSquad()
        val trips = if (squad != null) squads.getOrPut(squad.id) { SquadTrips() } else lone.getOrPut(npc.uuid) { SquadTrips() }
        // nextScan starts at Long.MIN_VALUE, so the first observe for a new entry always
        // allocates.
        if (now >= trips.nextScan) {
            trips.nextScan = now + SCAN_TICKS
            allocate(trips, squad, npc, now)
        }
        // Only allocated NPCs with a reachable supply get the TRIP fact, at their nearest supply
        // point.
        if (npc.uuid !in trips.men) return result
        val supply = npc.nearestSupply() ?: return result
        return result.observe(SupplyFacts.TRIP, supply.point())
    }

    /**
     * The squad entry is looked up first, and the lone entry only when there is no squad; an NPC
     * with no entry is not on a trip.
     */
    fun onTrip(npc: NpcEntity): Boolean =
        (npc.currentSquad()?.let { squads[it.id] } ?: lone[npc.uuid])?.men.orEmpty().contains(npc.uuid)

    fun needsLoneRoot(npc: NpcEntity): Boolean =
        npc.currentSquad() == null && (candidate(npc) || empty(npc) || npc.uuid in running)

    fun action(npc: NpcEntity, supply: Point3): ActionExecution = Trip(npc, supply)
    /**
     * One AmmoRetreat is reused per NPC across withdrawals until a loaded gun clears it in
     * observe.
     */
    fun withdrawal(npc: NpcEntity): ActionExecution = AmmoWithdraw(level, npc, retreats.getOrPut(npc.uuid) { AmmoRetreat() })
    /**
     * Squads are pruned by the squad predicate, lone and running by the man predicate, and retreat
     * and return state by whether the id still resolves to a living NPC in this level; unreachable
     * bans expire in allocate.
     */
    fun keep(squad: (UUID) -> Boolean, man: (UUID) -> Boolean) {
        squads.keys.removeIf { !squad(it) }
        lone.keys.removeIf { !man(it) }
        running.removeIf { !man(it) }
        retreats.keys.removeIf { (level.getEntity(it) as? NpcEntity)?.isAlive != true }
        returning.keys.removeIf { (level.getEntity(it) as? NpcEntity)?.isAlive != true }
    }
    fun clear() { squads.clear(); lone.clear(); unreachable.clear(); running.clear(); retreats.clear(); returning.clear() }

    private fun allocate(trips: SquadTrips, squad: Squad?, npc: NpcEntity, now: Long) {
        // Example: a stall at tick 1000 bans the NPC until 1600, and from an allocate at tick 1600
        // on it may be picked again.
        unreachable.entries.removeIf { it.value <= now }
        // A lone pool is just the NPC itself; a squad pool is its living NPC members that still
        // carry this squad id.
        val men = if (squad == null) listOf(npc) else squad.members.mapNotNull(level::getEntity)
            .mapNotNull { it as? NpcEntity }.filter { it.isAlive && it.squadId == squad.id }
        // While the squad has a resupplyAttack set, the candidate list is empty.
        val candidates = if (squad?.resupplyAttack != null) emptyList() else men
            .filter { candidate(it) || (it.uuid in running && it.uuid in trips.men) }
            .mapNotNull {
                val supply = it.nearestSupply() ?: return@mapNotNull null
                SupplyCandidate(it.uuid, empty(it), it.ammoFraction(), it.position().distanceTo(supply))
            }
        // Returners are released when they qualify again or their Return is over, before the
        // remaining away count is taken.
        val back = men.filter { it.uuid in returning && (candidate(it) || returning.getValue(it.uuid).over(it, now)) }
        back.forEach { returning.remove(it.uuid) }
        val away = men.count { it.uuid in returning }
        val picked = Resupply.pick(trips.men, candidates, men.size, squad == null, away)
        // Only newly picked NPCs are reported, and the log line appears only when the set changed.
        if (picked != trips.men) {
            (picked - trips.men).forEach { (level.getEntity(it) as? NpcEntity)?.let(SquadReports::goingToResupply) }
            DebugFlags.log(LogGroup.SUPPLY, "[htn] squad={} event=resupply_allocated men={} cap={} candidates={} living={} returning={}", squad?.id ?: npc.uuid, picked, Resupply.cap(men.size), candidates.size, men.size, away)
        }
        trips.men = picked
    }

    /**
     * Eligible means not vetoed, not banned, no retreat point, a supply exists, and either empty,
     * idle and wanting resupply, or engaged and allButOut.
     */
    private fun candidate(npc: NpcEntity): Boolean = !vetoed(npc) && npc.uuid !in unreachable &&
        npc.retreatPoint() == null && npc.nearestSupply() != null &&
        (empty(npc) || (npc.target == null && npc.wantsResupply()) || (npc.target != null && npc.allButOut()))

    /**
     * Removes the NPC and pulls nextScan to now so the next observe reallocates; a failed trip
     * also bans it for UNREACHABLE_TICKS.
     */
    private fun drop(npc: NpcEntity, now: Long, failed: Boolean) {
        (npc.currentSquad()?.let { squads[it.id] } ?: lone[npc.uuid])?.let {
            it.men = it.men - npc.uuid
            it.nextScan = now
            if (failed) unreachable[npc.uuid] = now + UNREACHABLE_TICKS
        }
    }

    private class SquadTrips {
        var men: Set<UUID> = emptySet()
        var nextScan = Long.MIN_VALUE
    }

    /** 補給完了後の帰還状態。期限切れ・元の位置への到着・補給点から十分離れたら終わる。 */
    private data class Return(val origin: Vec3, val distance: Double, val until: Long) {
        fun over(npc: NpcEntity, now: Long): Boolean {
            // With no supply the return is over at once. Example: a trip that began 30 blocks from
            // the supply is over once the NPC is 24 or more blocks from it, within 6 of its
            // origin, or past the deadline.
            val supply = npc.nearestSupply() ?: return true
            return now >= until || npc.position().distanceTo(origin) <= BACK_DISTANCE ||
                npc.position().distanceTo(supply) >= distance - BACK_DISTANCE
        }
    }

    /**
     * Walks the NPC to its nearest supply while it holds the RESUPPLY activity, succeeding on ammo
     * alone and failing when the supply is gone or progress stalls.
     */
    private inner class Trip(private val npc: NpcEntity, private val supply: Point3) : ActionExecution, PlanExecutor, MandatoryRuleOwner {
        override val rule = MandatoryRule.RESUPPLY
        private var closest = Double.MAX_VALUE
        private var progressAt = 0L
        private var nextRepath = 0L
        private var origin = npc.position()
        private var originDistance = 0.0
        override fun start(now: Long): ActionUpdate {
            progressAt = now
            origin = npc.position()
            // Falls back to 0.0 without a supply, which makes the distance test in Return.over
            // pass at once.
            originDistance = npc.nearestSupply()?.let(origin::distanceTo) ?: 0.0
            running += npc.uuid
            // 補給へ移る前に射撃位置を手放す。
            FiringSpots.release(npc.uuid)
            // 補給移動前に警戒状態を解除する。
            npc.clearAlert()
            DebugFlags.log(LogGroup.SUPPLY, "[htn] actor={} event=resupply_started supply={} ammo={}", npc.uuid, supply, "%.2f".format(npc.ammoFraction()))
            return tick(now)
        }

        override fun tick(now: Long): ActionUpdate {
            // Ammo is checked before the supply lookup, so a topped-up NPC succeeds even if the
            // supply vanished.
            if (npc.ammoFraction() >= TOPPED_UP_FRACTION) return end(now, ActionUpdate.Completed(listOf(ActionEvidence("topped_up", now, "%.2f".format(npc.ammoFraction())))), false)
            val supply = npc.nearestSupply() ?: return end(now, ActionUpdate.Failed("supply_gone"), false)
            // 規則上まだ補給に動けなければ待機する。
            if (!MandatoryRules.may(MandatoryRule.RESUPPLY, npc)) return ActionUpdate.Running
            // The claim is renewed on each tick that passes the rule check and is released only in
            // stop.
            npc.claim(NpcActivity.RESUPPLY, this)
            val distance = npc.position().distanceTo(supply)
            // At the supply the NPC halts and keeps refreshing progressAt, so waiting there never
            // counts as a stall; it stays Running until ammo reaches 0.80.
            if (distance <= ARRIVE_DISTANCE) {
                npc.navigation.stop()
                progressAt = now
                return ActionUpdate.Running
            }
            // Example: with closest at 20.0, reaching 19.5 is not progress, but 18.9 is.
            if (distance < closest - PROGRESS_STEP) {
                closest = distance
                progressAt = now
            }
            // After 1,200 ticks without such progress, the trip fails and the NPC is banned as
            // unreachable.
            if (now - progressAt >= STALL_TICKS) {
                DebugFlags.log(LogGroup.SUPPLY, "[htn] actor={} event=resupply_unreachable supply={} distance={}", npc.uuid, supply, distance)
                return end(now, ActionUpdate.Failed("supply_unreachable"), true)
            }
            // Repaths every REPATH_TICKS or when navigation finishes, and runs at RUN_SPEED only
            // while the gun is empty.
            if (now >= nextRepath || npc.navigation.isDone) {
                nextRepath = now + REPATH_TICKS
                npc.navigateTo(supply, if (empty(npc)) RUN_SPEED else 1.0)
            }
            return ActionUpdate.Running
        }

        /**
         * Only a completed squad trip records a Return; every end leaves running and drops the NPC
         * from its trip set.
         */
        private fun end(now: Long, update: ActionUpdate, failed: Boolean): ActionUpdate {
            stop()
            running -= npc.uuid
            // 成功時だけ戻す。
            if (update is ActionUpdate.Completed && npc.currentSquad() != null) returning[npc.uuid] = Return(origin, originDistance, now + RETURN_TICKS)
            drop(npc, now, failed)
            DebugFlags.log(LogGroup.SUPPLY, "[htn] actor={} event=resupply_ended result={} ammo={}", npc.uuid, update, "%.2f".format(npc.ammoFraction()))
            return update
        }

        private fun stop() {
            npc.navigation.stop()
            npc.release(NpcActivity.RESUPPLY, this)
        }
        override fun suspend(now: Long, reason: String) = stop()
        override fun resume(now: Long) = Unit
        /**
         * Cancel also leaves running, unlike suspend, but only end removes the NPC from its trip
         * set.
         */
        override fun cancel(now: Long, reason: String) { stop(); running -= npc.uuid }
    }

    /**
     * Durations are in ticks and distances in blocks.
     */
    private companion object {
        const val SCAN_TICKS = 20L
        const val REPATH_TICKS = 30L
        const val STALL_TICKS = 1_200L
        const val UNREACHABLE_TICKS = 600L
        const val PROGRESS_STEP = 1.0
        const val RUN_SPEED = 1.4
        const val BACK_DISTANCE = 6.0
        const val RETURN_TICKS = 1_200L
        const val ARRIVE_DISTANCE = 5.0
        const val TOPPED_UP_FRACTION = 0.80
    }
}

/*
 * Tracks one armoured enemy contact per NPC and publishes it as ArmourFacts for the planner. Each
 * call to observe refreshes the contact from the tactical snapshot's visible contacts at most once
 * per tick, then copies the stored flags and timers onto the FactSnapshot. A new squad order
 * stamp, a different target or a moved source wipes everything through clear, which bumps cycle
 * and releases the firing spots held under reservation. Callers report outcomes through failed,
 * sortieFailed and complete, which set the flags and back-off counters that the next observe
 * reads.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.ArmourCommitment
import com.ixrenex.squad.ai.tactics.ArmourContact
import com.ixrenex.squad.ai.tactics.ArmourFacts
import com.ixrenex.squad.ai.tactics.ArmourStep
import com.ixrenex.squad.ai.tactics.FireSector
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.combat.tactics.TacticalContact
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverPeekSearch

import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

internal class ArmourState {
    /**
     * Key passed to FiringSpots.release in clear; it stays the same for the object's lifetime.
     */
    val reservation: UUID = UUID.randomUUID()
    var running: ArmourStep? = null
    var runningOwner: Any? = null

    private var orderStamp: Int? = null
    var contact: ArmourContact? = null

    private var sourceAnchor = Vec3.ZERO
    var source: Vec3 = Vec3.ZERO
    var eye: Vec3 = Vec3.ZERO
    /**
     * Long.MIN_VALUE marks a tick stamp as never set.
     */
    private var seenAt = Long.MIN_VALUE
    private var exposedAt = Long.MIN_VALUE
    private var checkedAt = Long.MIN_VALUE
    private var failedAt = Long.MIN_VALUE
    var sortieLauncher = false
    private var hiddenNow = false
    var cover: BlockPos? = null
    var sortie: CoverPeekSearch.Result? = null
    var commitment: ArmourCommitment? = null
    var returnDue = false
    private var sortieFailedAt = Long.MIN_VALUE
    private var sortieAttempts = 0

    var cycle = 0
    var coverFailed = false
    var escapeFailed = false
    var sheltered = false

    fun observe(facts: FactSnapshot, npc: NpcEntity, view: TacticalSnapshot?): FactSnapshot {
        val now = facts.now
        val order = npc.currentSquad()?.orderStamp
        // The first call also clears, because orderStamp starts null, unless the squad or its
        // stamp is also null.
        if (orderStamp != order) {
            clear(npc)
            orderStamp = order
        }
        // This guard lets observe run several times in one tick while refreshing only once.
        if (checkedAt != now) {
            checkedAt = now
            refresh(npc, view, now)
            hiddenNow = contact !== null && hidden(npc, npc.position())
            sheltered = cover?.let { CoverState.on(npc, it) && hidden(npc, npc.position()) } == true
        }
        // With no contact, the facts pass through unchanged.
        val found = contact ?: return facts
        // Cover and escape failures are forgiven after RETRY_TICKS (200 ticks), so the planner may
        // try them again.
        if (failedAt != Long.MIN_VALUE && now - failedAt >= RETRY_TICKS) {
            coverFailed = false
            escapeFailed = false
            failedAt = Long.MIN_VALUE
        }
        // Sortie back-off grows with attempts up to a cap. After 2 failed sorties it waits 200 × 2
        // = 400 ticks. After 6 failed sorties it waits 200 × min(4, 6) = 800 ticks.
        return facts
            .observe(ArmourFacts.LOADED, AntiArmourKit.loaded(npc))
            .observe(ArmourFacts.SORTIE_READY, sortie !== null)
            .observe(ArmourFacts.SORTIE_LAUNCHER, sortieLauncher)
            .observe(ArmourFacts.HIDDEN, hiddenNow)
            .observe(ArmourFacts.CYCLE, cycle)
            .observe(ArmourFacts.COVER_FAILED, coverFailed)
            .observe(ArmourFacts.ESCAPE_FAILED, escapeFailed)
            .observe(ArmourFacts.SHELTERED, sheltered)
            .observe(ArmourFacts.EXPOSED, now - seenAt < RECENT_TICKS && !hiddenNow)
            .observe(ArmourFacts.RELEVANT, found)
            .let { snapshot -> commitment?.let { snapshot.observe(ArmourFacts.COMMITMENT, it) } ?: snapshot }
            .observe(ArmourFacts.RETURN_DUE, returnDue)
            .observe(
                ArmourFacts.SORTIE_ALLOWED,
                sortieFailedAt == Long.MIN_VALUE
                    || now - sortieFailedAt >= RETRY_TICKS * min(MAX_RETRY_MULTIPLIER, sortieAttempts),
            )
            .observe(ArmourFacts.CONTACT, found)
    }

    /**
     * Keeps the current contact while it stays valid and visible, or switches to the nearest
     * visible known-armour contact seen within the last 40 ticks.
     */
    private fun refresh(npc: NpcEntity, view: TacticalSnapshot?, now: Long) {
        val level = npc.level() as ServerLevel
        val current = contact?.id?.let(level::getEntity) as? LivingEntity
        // An invalid target during a commitment only asks for a return, so the committed step can
        // finish.
        if (current != null && !valid(npc, current)) {
            if (commitment !== null) returnDue = true else clear(npc)
        }
        val candidate = (view?.contacts ?: emptyList())
            .filter { it.knownArmourTo(npc, level, now) }
            .filter { now - it.seenAt < RECENT_TICKS }
            // The current contact sorts first, the rest by distance.
            .sortedWith(compareBy<TacticalContact> { if (it.id == contact?.id) -1.0 else it.position.distanceToSqr(npc.position()) })
            .firstOrNull { DetectionSightline.visible(level, it.eye, npc.eyePosition, npc) }
            ?: run {
                // If nothing has been visible for 400 ticks, the contact is dropped, or a return
                // is requested during a commitment.
                if (contact !== null && now - exposedAt >= RECENT_TICKS * 10L) {
                    if (commitment !== null) returnDue = true else clear(npc)
                }
                return
            }
        val same = candidate.id == contact?.id
        // If the source drifts from its anchor, it is treated as a new contact, with a fresh fire
        // sector and a cleared plan.
        if (!same || sourceMoved(candidate.position, sourceAnchor)) {
            clear(npc)
            sourceAnchor = candidate.position
            source = candidate.position
            contact = ArmourContact(candidate.id, FireSector.of(source.x, source.z))
        }
        // Only a sighting at least as new as the stored one updates the source and eye.
        if (candidate.seenAt >= seenAt) {
            seenAt = candidate.seenAt
            source = candidate.position
            eye = candidate.eye
        }
        // Records the last tick with a visible candidate, which the 400-tick loss timeout measures
        // from.
        exposedAt = now
    }

    private fun valid(npc: NpcEntity, target: LivingEntity) =
        target.isAlive && npc.isEnemy(target) && VehicleTargeting.isGroundArmour(target)

    fun hidden(npc: NpcEntity, feet: Vec3) = armourShelter(
        npc = npc,
        source = eye,
        sourceId = contact?.id,
        feet = feet,
    )

    /**
     * Both kinds of failure share one timer, so a new failure restarts the retry wait for both.
     */
    fun failed(now: Long, escape: Boolean) {
        if (escape) escapeFailed = true else coverFailed = true
        failedAt = now
    }

    /**
     * Each failed sortie lengthens the back-off in observe and asks the NPC to return.
     */
    fun sortieFailed(now: Long) {
        sortieFailedAt = now
        sortieAttempts++
        returnDue = true
    }

    /**
     * The cycle only moves forward. With cycle 3, evidence 5 gives 6, but evidence 1 leaves it at
     * 3.
     */
    fun complete(completed: ArmourStep, evidenceCycle: Int) {
        running = null
        if (completed == ArmourStep.RETURN) {
            returnDue = false
            commitment = null
        }
        cycle = max(cycle, evidenceCycle + 1)
    }

    /**
     * Bumping cycle makes evidence from before the reset stale, and the reservation frees this
     * state's firing spots.
     */
    private fun clear(npc: NpcEntity) {
        cycle++
        FiringSpots.release(npc.uuid, reservation)
        running = null
        runningOwner = null
        contact = null
        cover = null
        sortie = null
        returnDue = false
        commitment = null
        sortieFailedAt = Long.MIN_VALUE
        sortieAttempts = 0
        coverFailed = false
        escapeFailed = false
        sheltered = false
        seenAt = Long.MIN_VALUE
        exposedAt = Long.MIN_VALUE
        failedAt = Long.MIN_VALUE
    }

    /**
     * All durations are in game ticks.
     */
    private companion object {
        const val RECENT_TICKS = 40L
        const val RETRY_TICKS = 200L
        const val MAX_RETRY_MULTIPLIER = 4
    }
}

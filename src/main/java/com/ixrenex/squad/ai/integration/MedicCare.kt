/*
 * Picks a wounded ally for each medic NPC and drives the action that walks to them and treats
 * them. observe runs per medic and rescans at most every SCAN_TICKS. It chooses a patient through
 * MedicalCare.pick, skipping anyone another living medic reserved within RESERVATION_TICKS, and
 * publishes the choice as a fact. action wraps that patient in a Treat execution, which writes
 * back into the same per-medic Hand state: it marks stuck patients unreachable and forces a rescan
 * when it ends. keep prunes hands of medics no longer planned, and clear resets all state.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.MedicalCare
import com.ixrenex.squad.ai.tactics.MedicalFacts
import com.ixrenex.squad.ai.tactics.Wounded
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRules
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import org.joml.Vector3f
import java.util.UUID

/**
 * The medic's heal goal: scan, allocate a patient, walk over, dress.
 *
 * Each patient is reserved by one medic at a time. Patients that cannot be reached are remembered
 * for a while so the goal finds the next one instead of walking into the same wall forever.
 */
internal class MedicCare(private val level: ServerLevel) {
    /**
     * Per-medic state keyed by medic UUID, created lazily in observe and pruned by keep.
     */
    private val hands = HashMap<UUID, Hand>()
    /**
     * Maps each patient UUID to the medic that last claimed them. It is refreshed on every observe
     * while a patient is held, so a reservation lapses about RESERVATION_TICKS after its medic
     * stops observing.
     */
    private val reservations = HashMap<UUID, Reservation>()

    /**
     * Non-medics pass through unchanged. Between scans the previous choice is kept, but its
     * reservation stamp is still renewed on each call. nextScan starts at Long.MIN_VALUE, so the
     * first call scans; a scan at now=100 sets the next one at 110.
     */
    fun observe(facts: FactSnapshot, npc: NpcEntity, now: Long): FactSnapshot {
        if (npc.npcClass != NpcClass.MEDIC) return facts
        val hand = hands.getOrPut(npc.uuid) { Hand() }
        if (now >= hand.nextScan) {
            hand.nextScan = now + SCAN_TICKS
            // Expired unreachable marks are dropped so those patients may be chosen again.
            hand.unreachable.entries.removeIf { it.value <= now }
            // A vetoed medic gets null, which releases any current patient below.
            val wanted = if (vetoed(npc)) null else MedicalCare.pick(
                current = hand.patient,
                candidates = wounded(npc, hand, now),
                fighting = npc.target != null,
            ) { patient -> taken(patient, npc.uuid, now) }
            // Releasing only on a change keeps the reservation intact when the same patient is
            // picked again.
            if (wanted != hand.patient) {
                hand.patient?.let { release(it, npc.uuid) }
                // Logged before the assignment below, so "from" is still the old patient.
                DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=patient_allocated from={} to={}", npc.uuid, hand.patient, wanted)
            }
            hand.patient = wanted
        }
        val patient = hand.patient ?: return facts
        reservations[patient] = Reservation(npc.uuid, now)
        return facts.observe(MedicalFacts.PATIENT, patient)
    }

    /**
     * Treat reads and writes the hands map, so it must come from the same MedicCare that observed
     * this medic.
     */
    fun action(npc: NpcEntity, patient: UUID): ActionExecution = Treat(npc, patient)

    /**
     * Reservations are not touched here; they stop blocking once RESERVATION_TICKS old.
     */
    fun keep(planned: (UUID) -> Boolean) {
        hands.keys.removeIf { id -> !planned(id) }
    }

    fun clear() {
        hands.clear()
        reservations.clear()
    }

    /**
     * Removes the entry only if this medic owns it, so releasing never frees a patient another
     * medic has since claimed.
     */
    private fun release(patient: UUID, medic: UUID) {
        if (reservations[patient]?.medic == medic) reservations.remove(patient)
    }

    /** A patient is taken while another medic reserved them recently and is still standing. */
    private fun taken(patient: UUID, medic: UUID, now: Long): Boolean {
        val reservation = reservations[patient] ?: return false
        // A medic's own reservation never blocks it. For example, a reservation made at 100 is 41
        // ticks old at now=141, which exceeds 40, so the patient is free.
        if (reservation.medic == medic || now - reservation.at > RESERVATION_TICKS) return false
        return (level.getEntity(reservation.medic) as? LivingEntity)?.isAlive == true
    }

    /** In cover, peeking, dug in or in a vehicle: this medic does not get out the kit. */
    private fun vetoed(npc: NpcEntity): Boolean = npc.holdsAny(
        NpcActivity.COVER, NpcActivity.PEEK, NpcActivity.DUG_IN, NpcActivity.VEHICLE,
    )

    /**
     * Gathers allied NPCs and non-spectator players within SCAN_RADIUS, comparing squared
     * distances (64 * 64 = 4096). NPC sides come from factionOf and player sides from sideOf. A
     * medic without a faction finds no one.
     */
    private fun wounded(npc: NpcEntity, hand: Hand, now: Long): List<Wounded> {
        val faction = SquadTeams.factionOf(npc) ?: return emptyList()
        val found = ArrayList<Wounded>()
        val center = npc.position()
        for (mate in NpcRegistry.all(level)) {
            if (mate === npc || mate.position().distanceToSqr(center) > SCAN_RADIUS * SCAN_RADIUS) continue
            val side = SquadTeams.factionOf(mate) ?: continue
            if (!Diplomacy.allied(side, faction)) continue
            consider(hand, found, npc, mate)
        }
        for (player in level.players()) {
            if (player.isSpectator || player.distanceToSqr(npc) > SCAN_RADIUS * SCAN_RADIUS) continue
            val side = SquadTeams.sideOf(player) ?: continue
            if (!Diplomacy.allied(side, faction)) continue
            consider(hand, found, npc, player)
        }
        // Checked first so the log arguments are only built when medic logging is on.
        if (DebugFlags.on(LogGroup.MEDIC)) {
            DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=patient_scan now={} wounded={} fighting={}", npc.uuid, now, found.size, npc.target != null)
        }
        return found
    }

    /**
     * Lists living mates below 70% health that are not marked unreachable. With 20 max health, 10
     * health gives 0.5 and is listed; 14 health gives 0.7 and is not.
     */
    private fun consider(hand: Hand, found: MutableList<Wounded>, npc: NpcEntity, mate: LivingEntity) {
        if (!mate.isAlive || mate.uuid in hand.unreachable) return
        val hp = mate.health / mate.maxHealth
        if (hp < 0.7f) {
            found.add(Wounded(mate.uuid, hp, npc.distanceTo(mate)))
        }
    }

    /**
     * Holds the approach progress and timers for one treatment; they live only as long as this
     * execution.
     */
    private inner class Treat(private val npc: NpcEntity, private val patient: UUID) : ActionExecution, PlanExecutor {
        private var closest = Double.MAX_VALUE
        private var progressAt = 0L
        private var nextRepath = 0L
        private var nextDressing = 0L

        override fun start(now: Long): ActionUpdate {
            progressAt = now
            DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=treatment_started patient={}", npc.uuid, patient)
            return tick(now)
        }

        /**
         * Checks run in order: the patient is present, alive and within scan radius; care is still
         * needed given combat; the medic is not vetoed; the rule allows help. While the rule
         * blocks, the action keeps running and the stuck clock is reset, so waiting is not counted
         * as being stuck.
         */
        override fun tick(now: Long): ActionUpdate {
            val mate = level.getEntity(patient) as? LivingEntity
            if (mate == null || !mate.isAlive || npc.distanceToSqr(mate) > SCAN_RADIUS * SCAN_RADIUS) {
                return end(ActionUpdate.Failed("patient_gone"))
            }
            if (!MedicalCare.needs(fraction = mate.health / mate.maxHealth, fighting = npc.target != null)) {
                return end(ActionUpdate.Completed(listOf(ActionEvidence("patient_needs_no_more", now, patient.toString()))))
            }
            if (vetoed(npc)) return end(ActionUpdate.Failed("medic_held"))
            if (!MandatoryRules.may(MandatoryRule.MEDIC_HELP, npc)) {
                closest = Double.MAX_VALUE
                progressAt = now
                return ActionUpdate.Running
            }
            // HEAL is claimed with this execution as owner on every tick that passes the checks.
            npc.claim(NpcActivity.HEAL, this)
            val distance = npc.position().distanceTo(mate.position())
            if (distance > HEAL_RANGE) return approach(mate, distance, now)
            return dress(mate, now)
        }

        /**
         * Progress counts only when the distance falls more than PROGRESS_STEP below the best so
         * far. With a best of 10.0, reaching 9.6 is not progress but 9.4 is. After STUCK_TICKS
         * without progress, the patient is marked unreachable for another 100 ticks and the hand
         * rescans at once.
         */
        private fun approach(mate: LivingEntity, distance: Double, now: Long): ActionUpdate {
            if (distance < closest - PROGRESS_STEP) {
                closest = distance
                progressAt = now
            }
            if (now - progressAt >= STUCK_TICKS) {
                hands[npc.uuid]?.let {
                    it.unreachable[patient] = now + STUCK_TICKS
                    it.patient = null
                    it.nextScan = now
                }
                DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=patient_unreachable patient={} distance={}", npc.uuid, patient, distance)
                return end(ActionUpdate.Failed("patient_unreachable"))
            }
            sprint(true)
            // The path is recomputed at most every REPATH_TICKS so the medic follows a moving
            // patient.
            if (now >= nextRepath) {
                nextRepath = now + REPATH_TICKS
                npc.navigation.moveTo(mate.x, mate.y, mate.z, 1.0)
            }
            return ActionUpdate.Running
        }

        /**
         * Within range, the medic stops, faces the patient and treats at most once per
         * TREAT_COOLDOWN_TICKS. nextDressing starts at 0, so the first in-range tick treats. This
         * never completes by itself; tick ends it once MedicalCare.needs returns false.
         */
        private fun dress(mate: LivingEntity, now: Long): ActionUpdate {
            closest = Double.MAX_VALUE
            progressAt = now
            sprint(false)
            npc.navigation.stop()
            npc.lookAt(mate, LOOK_DEGREES, LOOK_DEGREES)
            if (now < nextDressing) return ActionUpdate.Running
            nextDressing = now + TREAT_COOLDOWN_TICKS
            // Health and wounds are captured before treat so that treated can compare the values
            // before and after.
            val before = mate.health
            val wounds = ExperienceAwards.wounds(mate)
            Ports.gear.treat(mate)
            ExperienceAwards.treated(npc, mate, before, wounds)
            DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=patient_dressed patient={} hpBefore={} hpAfter={} maxHp={}", npc.uuid, patient, before, mate.health, mate.maxHealth)
            level.sendParticles(DustParticleOptions(HEAL_COLOR, HEAL_PARTICLE_SCALE), mate.x, mate.y + 1.0, mate.z, HEAL_PARTICLES, PARTICLE_SPREAD, PARTICLE_RISE, PARTICLE_SPREAD, 0.0)
            return ActionUpdate.Running
        }

        /**
         * Every terminal result passes through here, which undoes the sprint modifier, the
         * navigation and the HEAL claim.
         */
        private fun end(update: ActionUpdate): ActionUpdate {
            stop()
            // Force a re-scan on the next observe while this patient is still allocated.
            hands[npc.uuid]?.takeIf { it.patient == patient }?.nextScan = 0
            return update
        }

        private fun stop() {
            sprint(false)
            npc.navigation.stop()
            npc.release(NpcActivity.HEAL, this)
        }

        /**
         * The boost scales inversely with the class speed multiplier. A multiplier of 0.8 gives
         * 1.6 / 0.8 - 1 = 1.0.
         */
        private fun sprint(on: Boolean) {
            val attribute = npc.getAttribute(Attributes.MOVEMENT_SPEED) ?: return
            if (on) {
                val boost = SPRINT_SPEED / npc.npcClass.speedMultiplier - 1.0
                VersionCompat.setMultipliedModifier(attribute, SPRINT_MODIFIER_ID, boost)
            } else VersionCompat.removeModifier(attribute, SPRINT_MODIFIER_ID)
        }

        /**
         * Suspend and cancel undo the movement state. Resume does nothing, because the next tick
         * claims HEAL again and sets sprint and navigation as needed.
         */
        override fun suspend(now: Long, reason: String) = stop()
        override fun resume(now: Long) = Unit
        override fun cancel(now: Long, reason: String) = stop()
    }

    /**
     * patient is the current allocation, nextScan gates rescans, and unreachable maps a patient to
     * the tick after which they may be tried again.
     */
    private class Hand {
        var patient: UUID? = null
        var nextScan = Long.MIN_VALUE
        val unreachable = HashMap<UUID, Long>()
    }

    private data class Reservation(val medic: UUID, val at: Long)

    /**
     * Durations are in ticks and distances in blocks.
     */
    private companion object {
        const val SCAN_RADIUS = 64.0
        const val SCAN_TICKS = 10L
        const val RESERVATION_TICKS = 40L

        const val HEAL_RANGE = 2.5
        const val REPATH_TICKS = 10L
        const val STUCK_TICKS = 100L
        const val PROGRESS_STEP = 0.5
        const val TREAT_COOLDOWN_TICKS = 100L

        const val SPRINT_SPEED = 1.6
        val SPRINT_MODIFIER_ID = ModIdentity.loc("medic_sprint")

        const val LOOK_DEGREES = 30f

        val HEAL_COLOR = Vector3f(1f, 0.45f, 0.45f)
        const val HEAL_PARTICLE_SCALE = 1.5f
        const val HEAL_PARTICLES = 12
        const val PARTICLE_SPREAD = 0.3
        const val PARTICLE_RISE = 0.5
    }
}

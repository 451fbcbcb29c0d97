package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.AirFacts
import com.ixrenex.squad.ai.tactics.AirOrder
import com.ixrenex.squad.ai.tactics.Airframe
import com.ixrenex.squad.ai.tactics.FlightDuty
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.AirContact
import com.ixrenex.squad.entity.ai.HelicopterCockpit
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import java.util.UUID

/**
 * The air map.
 */
class AirWorld(private val level: ServerLevel) {

    val roster = AirRoster(level)

    /** One detector per aircraft, keyed by vehicle. */
    private val contacts = HashMap<UUID, AirContact>()

    private val cockpits = HashMap<UUID, HelicopterCockpit>()
    private val turrets = HashMap<UUID, TurretHand>()
    private val fitness = Fitness()

    /**
     * Blackboard facts for a crew member — the AIRBORNE team. Everything here is evidence
     * gathered firsthand from the aircraft itself.
     */
    fun teamFacts(empty: FactSnapshot): FactSnapshot {
        // Returns the snapshot unchanged if the owner has no unit or its vehicle is not loaded.
        val unit = roster.unit(empty.owner) ?: return empty
        val heli = level.getEntity(unit.vehicle) ?: return empty
        val now = empty.now
        // Called before IN_CONTACT is read, because target() also records into the contact, so
        // recent(now) reflects this tick's sighting.
        val hostile = target(unit, now)
        val contact = contactOf(unit)
        val squad = unit.squad?.let { SquadManager.get(level).get(it) }
        val order = airOrder(squad?.order)
        val operable = Helicopters.hasTurret(heli)
        // Under an attack order a living squad focus counts as contact
        val focusAlive = order == AirOrder.ATTACK &&
            (squad?.focusEntity?.let { level.getEntity(it) } as? LivingEntity)?.isAlive == true

        var fixed = empty
            .observe(AirFacts.AIRFRAME, if (operable) Airframe.GUNSHIP else Airframe.TRANSPORT)
            .observe(AirFacts.FIT, fitness.fit(heli, heli.firstPassenger))
            .observe(AirFacts.ORDER, order)
            .observe(AirFacts.HAS_OBJECTIVE, unit.aircraft.pilot?.let { (level.getEntity(it.id) as? NpcEntity)?.homeCenter() } != null)
            // Actively in contact — last seen recently, not just ever
            .observe(AirFacts.IN_CONTACT, contact.recent(now) || focusAlive)
            .observe(AirFacts.MET_ENEMY, contact.pos != null)
        // TARGET is added only when a hostile is found; nothing here removes an earlier one.
        if (hostile != null) fixed = fixed.observe(AirFacts.TARGET, hostile.uuid)
        return fixed
    }

    /** Blackboard facts for a crew member — the DISMOUNTED half. */
    fun manFacts(facts: FactSnapshot, npc: NpcEntity): FactSnapshot =
        facts.observe(AirFacts.ABOARD, AirRoster.aircrew(npc))

    /**
     * What a piece of the aircraft should be aiming at, seen firsthand.
     *
     * Gunners pick their own hostile target first; failing that, they fall back
     * on the aircraft's recent contact. Without gunners the pilot's target is used.
     */
    fun target(unit: AirUnit, now: Long): LivingEntity? {
        val contact = contactOf(unit)
        val gunners = unit.aircraft.gunners.mapNotNull { level.getEntity(it.id) as? NpcEntity }
        val pilot = unit.aircraft.pilot?.let { level.getEntity(it.id) as? NpcEntity }

        // The contact is only a fallback when gunners exist; it must be recent and alive, and
        // hostile to the first gunner. With no gunners only the pilot's own pick counts.
        val spotted = gunners.firstNotNullOfOrNull(::hostileTarget)
            ?: when {
                gunners.isNotEmpty() -> contact.target
                    ?.let { level.getEntity(it) as? LivingEntity }
                    ?.takeIf { contact.recent(now) && it.isAlive && SquadTeams.isHostile(gunners.first(), it) }
                else -> pilot?.let(::hostileTarget)
            }

        // The result is recorded on every call, null included, so the contact always holds this
        // call's outcome.
        contact.observe(spotted, now)
        return spotted
    }

    private fun contactOf(unit: AirUnit) = contacts.getOrPut(unit.vehicle) { AirContact() }

    /** Drops cockpit, turret, contact and fitness state for crew and aircraft no longer in the roster. */
    fun sweep() {
        // Released before removal so no held cockpit is left behind.
        cockpits.entries.removeIf { (pilot, cockpit) ->
            (roster.unitOf(pilot) == null).also { gone -> if (gone) cockpit.release() }
        }
        turrets.entries.removeIf { (gunner, hand) ->
            (roster.unitOf(gunner) == null).also { stale -> if (stale) hand.release() }
        }

        // Contacts are keyed by vehicle
        val flying = roster.vehicles()
        contacts.keys.removeIf { it !in flying }
        fitness.keep(flying)
    }

    /** Releases and clears cockpit/turret/contact/fitness state. */
    fun clear() {
        cockpits.values.forEach { it.release() }
        turrets.values.forEach { it.release() }
        cockpits.clear(); turrets.clear()
        contacts.clear()
        fitness.keep(emptySet())
        roster.clear()
    }

    /** Pilot or door gunner, whatever [npc] is. */
    fun flight(duty: FlightDuty, npc: NpcEntity): FlightAction {
        // Throws if the NPC has no unit in the roster.
        val unit = requireNotNull(roster.unitOf(npc.uuid))
        // The unit is looked up again on each call, so the target becomes null once the NPC leaves
        // the roster.
        return FlightAction(duty, cockpitOf(npc, unit)) { roster.unitOf(npc.uuid)?.let { this.target(it, level.gameTime) } }
    }

    fun keepAloft(npc: NpcEntity, now: Long) {
        if (npc.npcClass != NpcClass.HELICOPTER_PILOT) return
        val unit = roster.unitOf(npc.uuid) ?: return
        val cockpit = cockpitOf(npc, unit)
        // Hold only if the cockpit was not already flown this tick, so a real flight step is never
        // overridden.
        if (cockpit.flownAt != now) cockpit.hold()
    }

    /**
     * The cockpit is handed the same per-vehicle AirContact that contactOf returns, so the pilot
     * and the gunners share one contact.
     */
    private fun cockpitOf(npc: NpcEntity, unit: AirUnit) = cockpits.getOrPut(npc.uuid) {
        HelicopterCockpit(npc, contacts.getOrPut(unit.vehicle) { AirContact() })
    }

    internal fun turret(npc: NpcEntity): TurretAction = TurretAction(turrets.getOrPut(npc.uuid) { TurretHand(npc) })
}

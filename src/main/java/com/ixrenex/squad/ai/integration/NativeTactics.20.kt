package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.JourneyContact
import com.ixrenex.squad.ai.tactics.SeatAllocation
import com.ixrenex.squad.ai.tactics.SeatPlan
import com.ixrenex.squad.ai.tactics.SeatRider
import com.ixrenex.squad.ai.tactics.SquadJourney
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.RetreatSmoke
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.SquadTransit
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.server.level.ServerLevel
import java.util.HashMap
import java.util.UUID

/** Native squad tactics. */
object NativeTactics {

    /** Per-level tactical state and the squad decisions that read and write it. */
    private class World(
        private val level: ServerLevel,
        private val operations: OperationRegistry,
        private val attacks: HashMap<UUID, AttackProgress>,
        private val boundTurns: HashMap<UUID, BoundState>,
        private val journeys: HashMap<UUID, Int>,
        private val fought: HashMap<UUID, Int>,
        private val contactStops: HashMap<UUID, Int>,
        private val rides: HashMap<UUID, SquadRide>,
        private val seatsDue: HashMap<UUID, SeatPlan>,
        private val seatChecks: HashMap<UUID, Long>,
        private val retreatSmoke: RetreatSmoke
    ) {
        /** Covers a retreating squad with smoke thrown toward the threat. */
        private fun coverRetreat(saved: Squad, view: TacticalSnapshot, contact: Boolean) {
            val fireFrom = view.incoming.firstOrNull()
            val members = view.members.mapNotNull { level.getEntity(it.id) as? NpcEntity }
            // The living target closest to the squad's center.
            val seen = members.mapNotNull { it.target?.takeIf { that -> that.isAlive } }
                .minByOrNull { it.position().distanceToSqr(view.center) }?.position()
            // In contact, a visible enemy comes before the first incoming fire position.
            val toward = if (contact) (seen ?: fireFrom) else fireFrom
            retreatSmoke.cover(
                saved.id, saved.orderStamp, members,
                boundTurns[saved.id]?.turn?.posts?.keys ?: emptySet(), toward
            )
        }

        /** Decides whether the squad travels to its objective or stops, from what its
         *  members on foot are in contact with. */
        private fun journey(saved: Squad) {
            val members = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            // Only living members on foot that still belong to this squad.
            val standing = members.filter { it.isAlive && it.vehicle == null && it.squadId == saved.id }
            // With no member on foot, the journey state and contact records keep their last
            // values.
            if (standing.isEmpty()) return
            val contacts = standing.map { SquadTransit.contact(it) }
            val contact = JourneyContact(enemy = contacts.any { it.enemy }, mob = contacts.any { it.mob })
            // The map holds the order stamp at which travel began, so a new order reads as not
            // traveling even if an entry remains.
            val wasTraveling = journeys[saved.id] == saved.orderStamp
            // Remember the order stamp at which enemies were seen.
            if (contact.enemy) contactStops[saved.id] = saved.orderStamp
            // Once set for this stamp, the defence stays counted for the rest of the order, even
            // after meetsDefence turns false.
            if (meetsDefence(saved)) fought[saved.id] = saved.orderStamp
            val travels = SquadJourney.travels(
                distant = SquadTransit.distant(saved, level),
                contact = contact,
                wasTraveling = wasTraveling,
                defenceMet = fought[saved.id] == saved.orderStamp,
            )
            // Traveling clears the contact stop, so meetsDefence stays false until enemies are
            // seen again under this order.
            if (travels) contactStops.remove(saved.id)
            if (travels != wasTraveling) {
                if (travels) journeys[saved.id] = saved.orderStamp else journeys.remove(saved.id)
                DebugFlags.log(LogGroup.ORDER, "[htn] squad={} event=journey travels={} contact={}", saved.id, travels, contact)
                DecisionTrace.group(saved.id, level.gameTime, "squad", "journey",
                    if (travels) "travels to its objective" else "stays to fight or arrives, contact=$contact")
            }
        }

        /** Whether an attacking squad that stopped on contact under its current order has
         *  met its operation's defence and is within 128 blocks of its objective. */
        private fun meetsDefence(saved: Squad): Boolean {
            if (saved.order != SquadOrder.ATTACK) return false
            // Only a stop recorded under the current order counts.
            if (contactStops[saved.id] != saved.orderStamp) return false
            val operation = operations.operationOf(saved.id) ?: return false
            if (attacks[operation.id]?.defenceMet != true) return false
            val remaining = SquadTransit.objectiveDistance(saved, level)
            // An unknown objective distance never counts as within range.
            return remaining != null && remaining <= 128.0
        }

        /** Seats the squad's members on foot in vehicles for its order, at most once every
         *  20 ticks, and reports when the seating changes. */
        private fun seats(saved: Squad, now: Long) {
            // A squad with no recorded check runs at once. Each run sets the next allowed tick, so
            // a check at tick 100 blocks further ones until tick 120.
            if (now < (seatChecks[saved.id] ?: Long.MIN_VALUE)) return
            seatChecks[saved.id] = now + 20L
            // A ride kept from an earlier order is ignored, so the seats start from the empty
            // plan.
            val ride = rides[saved.id]?.takeIf { it.stamp == saved.orderStamp }
            val carried = ride?.seats ?: SeatPlan.EMPTY
            // Living members on foot with no vehicle assigned yet.
            val riders = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                .filter { it.isAlive && it.vehicle == null && it.squadId == saved.id && it.assignedVehicleId == null }
            // A plan is already due and none of the riders is undecided in the carried seats.
            if (seatsDue.containsKey(saved.id) && riders.none { carried.undecided(it.uuid) }) return
            // Hidden recon is offered no vehicles.
            val vehicles = if (hiddenRecon(saved)) emptyList()
            else SquadTransit.seatVehicles(saved, riders, level)
            val plan = SeatAllocation.allocate(
                required = carried,
                riders = riders.map { SeatRider(it.uuid, point(it.position())) },
                vehicles = vehicles,
                // Vehicles refused during this trip.
                inactive = ride?.refused.orEmpty(),
            )
            // put returns the previous plan, so the log and trace fire only on a squad's first
            // plan or when the plan differs from the last one.
            if (seatsDue.put(saved.id, plan) != plan) {
                DebugFlags.log(LogGroup.VEHICLE, "[htn] squad={} event=seats seats={} walks={}", saved.id, plan.seats, plan.walks)
                DecisionTrace.group(saved.id, now, "squad", "seats",
                    "${plan.seats.size} ride in ${plan.seats.values.map { it.vehicle }.distinct().size} vehicles, ${plan.walks.size} walk")
            }
        }

        /** Store the seating, keeping refusals earned by this trip. A stamp change means
         *  a new trip, so the old ride and its refusals are dropped. */
        private fun board(squad: UUID, seats: SeatPlan) {
            val stamp = SquadManager.get(level)[squad]?.orderStamp ?: return
            val ride = rides[squad]?.takeIf { it.stamp == stamp }
            // A ride from an earlier order stamp counts as absent, so its refusals are dropped.
            // The stored ride is replaced only when the seats differ.
            if (ride?.seats != seats) rides[squad] = SquadRide(stamp, seats, ride?.refused ?: emptyMap())
        }
    }

}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.AssignmentEvent
import com.ixrenex.squad.ai.coordination.AssignmentStatus
import com.ixrenex.squad.ai.coordination.AssignmentTicket
import com.ixrenex.squad.ai.coordination.AssignmentView
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.coordination.SquadParticipant
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionTicket
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.AmmoWithdrawal
import com.ixrenex.squad.ai.tactics.CrewDuty
import com.ixrenex.squad.ai.tactics.DriveDuty
import com.ixrenex.squad.ai.tactics.EngageUnit
import com.ixrenex.squad.ai.tactics.FlightDuty
import com.ixrenex.squad.ai.tactics.GrenadeThrow
import com.ixrenex.squad.ai.tactics.GunDuty
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.SeatPlan
import com.ixrenex.squad.ai.tactics.SelfTreatment
import com.ixrenex.squad.ai.tactics.SquadAlarms
import com.ixrenex.squad.ai.tactics.StationPlan
import com.ixrenex.squad.ai.tactics.SupplyTrip
import com.ixrenex.squad.ai.tactics.Treatment
import com.ixrenex.squad.combat.RetreatSmoke
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.team.Diplomacy
import java.util.UUID
import net.minecraft.server.level.ServerLevel

object NativeTactics {
    private class World(val level: ServerLevel) {
        private val agents = LinkedHashMap<AgentId, PlanningAgent>()
        private val actions = HashMap<UUID, NativePositionAction>()
        private val armour = HashMap<UUID, ArmourState>()
        private val cover = HashMap<UUID, CoverState>()
        private val roofs = RoofSearch(level) { armour.containsKey(it) }
        private val crowding = HashMap<UUID, Pair<Long, Boolean>>()
        private val grenades = GrenadeChoice(level)
        private val medics = MedicCare(level)
        private val selfCare = SelfTreatCare(level)
        private val supplies = SupplyCare(level)
        private val recon = ReconWatch(level)
        private val suspendedBy = HashMap<UUID, MandatoryRule>()
        private val heldPosts = HashMap<UUID, HeldPost>()
        private val fireSupport = FireSupportWorld(level)
        private val air = AirWorld(level, fireSupport)
        private val tanks = TankWorld(level, fireSupport)
        private val drones = DroneWorld(level)
        private val loneOperators = HashSet<UUID>()
        private val children = HashMap<AgentId, Set<AgentId>>()
        private val goals = HashMap<AgentId, PositionIntent>()
        private val assignments = HashMap<AgentId, AssignmentView>()
        private val shooters = HashMap<UUID, MutableSet<UUID>>()
        private val alarms = HashMap<UUID, SquadAlarms>()
        private val reinforcementPoints = HashMap<UUID, Pair<UUID, Point3>>()
        private val sequences = HashMap<AssignmentTicket, Long>()
        private val retiredAssignments = ArrayList<AssignmentTicket>()
        private val supportWaits = HashMap<UUID, Pair<Int, Long>>()
        private val coverStalls = HashMap<UUID, Long>()
        private val closeContacts = HashMap<UUID, Long>()
        private val journeys = HashMap<UUID, Int>()
        private val fought = HashMap<UUID, Int>()
        private val contactStops = HashMap<UUID, Int>()
        private val reconProgress = HashMap<UUID, ReconProgress>()
        private val reconnoitring = HashSet<UUID>()
        private val stalking = HashSet<UUID>()
        private val intelWaits = HashMap<UUID, IntelWait>()
        private val intelReleased = HashSet<UUID>()
        private val assaulting = HashSet<UUID>()
        private val assaultBegun = HashSet<UUID>()
        private val intelAnnounced = HashSet<UUID>()
        private val intelStrength = HashMap<UUID, Pair<Int, Int>>()
        private val intelHolds = HashMap<UUID, Pair<Int, Point3>>()
        private val crossings = WaterCrossings(level)
        private val rides = HashMap<UUID, SquadRide>()
        private val seatsDue = HashMap<UUID, SeatPlan>()
        private val seatChecks = HashMap<UUID, Long>()
        private val stations = HashMap<AgentId, Map<UUID, UUID>>()
        private val stationsDue = HashMap<AgentId, StationPlan>()
        private val stationRefusals = HashMap<UUID, String>()
        private val retreatSmoke = RetreatSmoke(level)
        private val roofFailures = HashMap<UUID, Pair<Point3, Long>>()
        val legs = HashMap<UUID, Int>()

        /**
         * toList copies the filtered agents first, so the loop does not walk the live map while
         * cancel runs with the current game time.
         */
        fun clear() {
            // Cancel every operation agent before all tracked state is dropped.
            agents.values
                .filter { it.agent.level == AgentLevel.OPERATION }
                .toList()
                .forEach { it.cancel(level.gameTime, "server_stopped") }
            agents.clear()
            actions.clear()
            heldPosts.clear()
            legs.clear()
            armour.clear()
            cover.clear()
            roofs.clear()
            roofFailures.clear()
            crowding.clear()
            supportWaits.clear()
            coverStalls.clear()
            fireSupport.clear()
            shooters.clear()
            air.clear()
            tanks.clear()
            drones.clear()
            loneOperators.clear()
            alarms.clear()
            closeContacts.clear()
            journeys.clear()
            fought.clear()
            contactStops.clear()
            reinforcementPoints.clear()
            rides.clear()
            stations.clear()
            stationsDue.clear()
            stationRefusals.clear()
            seatsDue.clear()
            seatChecks.clear()
            retreatSmoke.clear()
            crossings.clear()
            grenades.clear()
            medics.clear()
            selfCare.clear()
            supplies.clear()
            recon.clear()
            reconProgress.clear()
            intelWaits.clear()
            intelReleased.clear()
            assaulting.clear()
            assaultBegun.clear()
            intelHolds.clear()
            intelAnnounced.clear()
            intelStrength.clear()
            reconnoitring.clear()
            stalking.clear()
            suspendedBy.clear()
        }

        /**
         * Both names must match a SquadFaction constant exactly, or valueOf throws
         * IllegalArgumentException.
         */
        private fun allied(a: String, b: String): Boolean =
            Diplomacy.allied(SquadFaction.valueOf(a), SquadFaction.valueOf(b))

        private fun acceptsAnyOrder(participant: SquadParticipant, order: TacticalOrder): Boolean = true

        /**
         * False when the owning agent is not tracked or has no runtime, so an unknown ticket never
         * counts as live.
         */
        private fun isLive(ticket: ExecutionTicket): Boolean =
            agents[ticket.owner.agent]?.runtime?.isLive(ticket) ?: false

        /**
         * A parent with no recorded children yields false instead of failing.
         */
        private fun isChild(parent: AgentId, child: AgentId): Boolean =
            (children[parent] ?: emptySet()).contains(child)

        // Mirrors assignment events onto the child agent and the per-child tables.
        private fun onAssignment(event: AssignmentEvent) {
            val view = event.assignment
            // ensure is called for every event, revoked ones included, before the status is
            // checked.
            val agent = ensure(view.ticket.child)
            // A revoked assignment cancels the child and retires its ticket. For NPC children, the
            // per-NPC tables are dropped as well.
            if (view.status == AssignmentStatus.REVOKED) {
                agent.cancel(event.at, event.reason)
                assignments.remove(view.ticket.child)
                sequences.remove(view.ticket)
                retiredAssignments.add(view.ticket)
                if (view.ticket.child.level == AgentLevel.NPC) {
                    // The overwatch post of the removed action moves into heldPosts, so the NPC
                    // keeps its post after the assignment is gone.
                    actions.remove(view.ticket.child.id)?.overwatchPost?.let {
                        heldPosts[view.ticket.child.id] = it
                    }
                    legs.remove(view.ticket.child.id)
                    supportWaits.remove(view.ticket.child.id)
                    goals.remove(view.ticket.child)
                }
            } else if (setOf("assigned", "assignment_revised").contains(event.reason)) {
                assignments[view.ticket.child] = view
                val parameters = view.task.parameters
                // Only position tasks record a goal. Other task kinds leave the goals entry as it
                // was.
                if (parameters is PositionIntent) {
                    goals[view.ticket.child] = parameters
                }
                // The command carries facts built at the event's time, not at the current game
                // time.
                agent.command(view.ticket.id, view.task, facts(view.ticket.child, event.at))
            } else if (event.reason == "parent_held") {
                // A parent_held event must carry a holdReason, or the non-null assertion throws.
                agent.hold(event.at, view.holdReason!!)
            } else if (event.reason == "parent_resumed") {
                agent.resume()
            }
        }

        /**
         * Every action builder requires the ticket's owner to be the actor named in the unit. A
         * mismatch throws IllegalArgumentException. The actor must also resolve to an NpcEntity in
         * this level, or requireNotNull throws.
         */
        private fun engageAction(ticket: ExecutionTicket, unit: EngageUnit): ActionExecution {
            require(ticket.owner.agent == unit.actor)
            val npc = requireNotNull(level.getEntity(unit.actor.id) as? NpcEntity)
            // Any running action is removed here, and its overwatch post is kept in heldPosts
            // before the engage action takes over, so the post is not lost.
            actions.remove(unit.actor.id)?.overwatchPost?.let { heldPosts[unit.actor.id] = it }
            return EngageAction.of(unit, npc, engageOf(npc))
        }

        private fun grenadeAction(ticket: ExecutionTicket, call: GrenadeThrow): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return grenades.action(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun supplyTripAction(ticket: ExecutionTicket, trip: SupplyTrip): ActionExecution {
            require(ticket.owner.agent == trip.actor)
            return supplies.action(requireNotNull(level.getEntity(trip.actor.id) as? NpcEntity), trip.supply)
        }

        private fun ammoWithdrawalAction(ticket: ExecutionTicket, call: AmmoWithdrawal): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return supplies.withdrawal(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun treatmentAction(ticket: ExecutionTicket, treatment: Treatment): ActionExecution {
            require(ticket.owner.agent == treatment.actor)
            return medics.action(requireNotNull(level.getEntity(treatment.actor.id) as? NpcEntity), treatment.patient)
        }

        private fun selfTreatmentAction(ticket: ExecutionTicket, call: SelfTreatment): ActionExecution {
            require(ticket.owner.agent == call.actor)
            return selfCare.action(requireNotNull(level.getEntity(call.actor.id) as? NpcEntity))
        }

        private fun crewDutyAction(ticket: ExecutionTicket, duty: CrewDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return fireSupport.action(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        private fun flightDutyAction(ticket: ExecutionTicket, duty: FlightDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return air.flight(duty, requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        private fun gunDutyAction(ticket: ExecutionTicket, duty: GunDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return air.turret(requireNotNull(level.getEntity(duty.actor.id) as? NpcEntity))
        }

        /**
         * Driving is handed to the tank world by duty alone. The actor entity is not looked up, so
         * a missing NPC does not fail here.
         */
        private fun driveDutyAction(ticket: ExecutionTicket, duty: DriveDuty): ActionExecution {
            require(ticket.owner.agent == duty.actor)
            return tanks.drive(duty)
        }
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.tactics.CombatSituation
import com.ixrenex.squad.ai.tactics.HeldDuty
import com.ixrenex.squad.ai.tactics.RideSeat
import com.ixrenex.squad.ai.tactics.SquadMission
import com.ixrenex.squad.ai.tactics.StationPlan
import com.ixrenex.squad.ai.tactics.WeaponStations
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.WeaponStationScan
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.server.level.ServerLevel
import java.util.UUID

/**
 * The native-order execution of the tactics planner.
 */
object NativeTactics {

	internal class World(
		private val level: ServerLevel,
		private val missions: HashMap<UUID, SquadMission>,
		private val situations: HashMap<UUID, CombatSituation>,
		private val journeys: HashMap<UUID, Int>,
		private val rides: HashMap<UUID, SquadRide>,
		private val seatChecks: HashMap<UUID, Long>,
		private val stations: HashMap<AgentId, Map<UUID, UUID>>,
		private val stationsDue: HashMap<AgentId, StationPlan>,
		private val stationRefusals: HashMap<UUID, String?>,
		private val dutyRules: HashMap<UUID, HeldDuty>,
	) {
		/**
		 * The gunner stations plan: during contact, and only where the order allows it, each team's free
		 * men are assigned to the guns around them, starting from the stations they already hold. A team
		 * whose plan is empty gets none; a changed plan is logged.
		 */
		private fun weaponStations(manager: SquadManager) {
			// Planned only during a contact, never mid-journey, and only when the squad's order allows it.
			val due = HashMap<AgentId, StationPlan>()
			for ((squadId, mission) in missions) {
				val squad = manager.get(squadId) ?: continue
				val engaged = situations[squadId]?.contact == true
				if (!engaged) continue
				val refusal = when {
					// Any journey entry refuses here, even one stamped for an older order, whereas
					// travelling() also requires the current order stamp.
					squadId in journeys -> "travelling"
					!WeaponStationScan.orderAllows(squad, level) -> "order_${squad.order}"
					else -> null
				}
				// Logged once per onset: an engaged squad that may not man would otherwise log the same
				// refusal every tick.
				if (stationRefusals.put(squadId, refusal) != refusal) {
					// Only a non-null refusal is logged. A return to null just resets the memory,
					// so the next refusal logs again.
					refusal?.let { r -> DebugFlags.log(LogGroup.VEHICLE, "[htn] squad={} event=weapon_stations_refused reason={}", squadId, r) }
				}
				if (refusal != null) continue
				for (team in mission.teams) {
					// Members with no loaded NpcEntity in this level are skipped. So are those
					// WeaponStationScan does not count as free.
					val men = team.members.mapNotNull { level.getEntity(it.actor.id) as? NpcEntity }.filter(WeaponStationScan::free)
					val guns = WeaponStationScan.stations(men, level)
					val plan = WeaponStations.assign(stations[team.agent].orEmpty(), guns, WeaponStationScan.hands(men))
						// Only guns the assigned man can bear are kept.
						.filter { (vehicle, gunner) -> WeaponStationScan.bears(men.first { it.uuid == gunner }, vehicle, level) }
					// An empty plan is left out of due, so for that team it reads as a removed
					// plan rather than a changed one.
					if (plan.isNotEmpty()) due[team.agent] = StationPlan(plan)
				}
			}
			// A change of men is decided HERE, diffed against the last shipped plan, so the steady state
			// logs nothing.
			for ((team, plan) in due.filter { (agent, p) -> stationsDue[agent] != p })
				DebugFlags.log(LogGroup.VEHICLE, "[htn] team={} event=weapon_stations men={}", team.id, plan.men)
			// The map is replaced rather than merged, so teams not planned this tick drop out.
			// Their next plan is then logged as a change.
			stationsDue.clear()
			stationsDue.putAll(due)
		}

		/** The vehicle a man currently mans, derived from the committed memory. */
		fun stationOf(npc: NpcEntity): UUID? =
			stations.values.firstNotNullOfOrNull { plan -> plan.entries.firstOrNull { (_, gunner) -> gunner == npc.uuid }?.key }

		/** The seat the current ride plan gives this man, if any. */
		fun seatOf(npc: NpcEntity): RideSeat? = ride(npc)?.seats?.seats?.get(npc.uuid)

		/** True while the current ride plan has this man walking. */
		fun walks(npc: NpcEntity): Boolean = ride(npc)?.seats?.walks?.contains(npc.uuid) == true

		/** This man's seat in the given vehicle was refused: drop it and remember the refusal. */
		fun seatRefused(npc: NpcEntity, vehicle: UUID) {
			val squadId = npc.squadId ?: return
			val ride = ride(npc) ?: return
			// Refusals accumulate per man; earlier refused vehicles stay alongside the new one.
			rides[squadId] = ride.copy(
				seats = ride.seats.copy(seats = ride.seats.seats - npc.uuid),
				refused = ride.refused + (npc.uuid to (ride.refused[npc.uuid].orEmpty() + vehicle)),
			)
			// The squad's seat-check entry is dropped together with the seat, so no check recorded
			// against the old seating remains.
			seatChecks.remove(squadId)
		}

		/**
		 * The ride memory this man's squad holds, but only while it was issued under the squad's current
		 * order stamp; a ride from an older order does not apply.
		 */
		private fun ride(npc: NpcEntity): SquadRide? {
			val squad = npc.currentSquad() ?: return null
			// A squad without a current squad object, or with a stale stamp, yields no ride.
			return rides[squad.id]?.takeIf { it.stamp == squad.orderStamp }
		}

		/** The standing rule this man holds just now, if any. */
		fun dutyRule(man: UUID): String? = dutyRules[man]?.rule

		/** True when this man's squad is mid-travel for its current order. */
		fun travelling(npc: NpcEntity): Boolean =
			npc.currentSquad()?.let { journeys[it.id] == it.orderStamp } == true
	}

}

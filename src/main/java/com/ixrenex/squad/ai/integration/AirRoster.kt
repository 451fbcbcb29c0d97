/*
 * Rebuilds a snapshot of crewed helicopters each time collect runs: NPCs that pass aircrew are
 * grouped by the vehicle they ride, and each group becomes an AirUnit. Two maps hold that
 * snapshot, one keyed by team id and one by each crew member's UUID. Every lookup reads only these
 * maps, so results stay stale until the next collect, and clear empties both.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.Aircraft
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.UUID

/** The live air teams, derived from who is aboard which operational helicopter. */
class AirRoster(private val level: ServerLevel) {

    private var units: Map<AgentId, AirUnit> = emptyMap()
    private var byMan: Map<UUID, AirUnit> = emptyMap()

    fun collect() {
        val aloft = NpcRegistry.all(level)
            .filter { it.isAlive && !it.isRemoved && aircrew(it) }
            .groupBy { requireNotNull(it.vehicle) }

        val found = aloft.map { (heli, crew) ->
            val pilot = crew.firstOrNull { it.npcClass == NpcClass.HELICOPTER_PILOT }
            val gunners = crew.filter { it.npcClass == NpcClass.HELICOPTER_GUNNER }.sortedBy { it.uuid }
            // The team id is a name-based UUID of the helicopter's UUID, so the same airframe gets
            // the same team id on every collect.
            val team = AgentId(AgentLevel.TEAM, UUID.nameUUIDFromBytes("air:${heli.uuid}".toByteArray()))
            val aircraft = Aircraft(
                agent = team,
                pilot = pilot?.let { AgentId(AgentLevel.NPC, it.uuid) },
                gunners = gunners.map { AgentId(AgentLevel.NPC, it.uuid) },
            )
            // Each group is non-empty and holds only pilots and gunners, so gunners.first() is
            // reached only when gunners exist. A squad id that SquadManager no longer knows
            // becomes null.
            val squad = (pilot ?: gunners.first()).squadId?.takeIf { SquadManager.get(level)[it] != null }
            AirUnit(aircraft, squad, heli.uuid)
        }
        units = found.associateBy { it.aircraft.agent }
        // An NPC rides one vehicle at a time, so no crew UUID maps to two units.
        byMan = found.flatMap { unit -> (listOfNotNull(unit.aircraft.pilot) + unit.aircraft.gunners).map { it.id to unit } }.toMap()
    }

    fun unit(team: AgentId): AirUnit? = units[team]

    fun unitOf(man: UUID): AirUnit? = byMan[man]

    /**
     * Passing null returns the aircraft flying for no squad; sorting by team id keeps the order
     * the same between calls.
     */
    fun aircraft(squad: UUID?): List<Aircraft> = units.values.filter { it.squad == squad }.map { it.aircraft }.sortedBy { it.agent.id }

    fun squads(): Set<UUID> = units.values.mapNotNullTo(HashSet()) { it.squad }

    fun groupOf(team: AgentId): UUID? = units[team]?.squad

    fun vehicles(): Set<UUID> = units.values.mapTo(HashSet()) { it.vehicle }

    /** Position of the first helicopter flying for this squad. */
    fun center(squad: UUID): Vec3? = units.values
        .firstOrNull { it.squad == squad }
        ?.let { level.getEntity(it.vehicle)?.position() }

    fun clear() {
        units = emptyMap()
        byMan = emptyMap()
    }

    companion object {
        /**
         * Whether the NPC holds a crew seat on an operational helicopter: a pilot in the first seat,
         * or a gunner in seat 1 of a turreted airframe.
         */
        fun aircrew(npc: NpcEntity): Boolean {
            val heli = npc.vehicle?.takeIf { Helicopters.isHelicopter(it) && Ports.vehicles.isOperational(it) }
                ?: return false
            return when (npc.npcClass) {
                // Identity comparison, so only the NPC in the first passenger slot counts as
                // pilot.
                NpcClass.HELICOPTER_PILOT -> heli.firstPassenger === npc
                NpcClass.HELICOPTER_GUNNER -> Helicopters.hasTurret(heli) && Ports.vehicles.seatOf(heli, npc) == 1
                else -> false
            }
        }
    }
}

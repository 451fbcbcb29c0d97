package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.tactics.Tank
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.VehicleTransportClaims
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Roster of NPC-driven tanks. Each tank-crew NPC at the wheel of its assigned, operational vehicle ([atWheel]) and
 * belonging to a known squad forms a one-man tank ([Tank]) keyed by a team agent id derived from the vehicle UUID.
 */
class TankRoster(private val level: ServerLevel) {

    private var units: Map<AgentId, TankUnit> = emptyMap()
    private var byMan: Map<UUID, TankUnit> = emptyMap()

    /**
     * Rebuilds both maps from scratch, so NPCs that left the wheel or their squad drop off.
     */
    fun collect() {
        val registryAll = SquadManager.get(level)
        val found = NpcRegistry.all(level)
            .filter { it.isAlive && !it.isRemoved && atWheel(it) }
            .mapNotNull { npc ->
                // Must belong to a squad the squad manager knows.
                val sid = npc.squadId ?: return@mapNotNull null
                registryAll.get(sid) ?: return@mapNotNull null
                // Cannot fail here, because atWheel already rejected NPCs without a vehicle.
                val tid = requireNotNull(npc.vehicle).uuid
                // Name-based UUID of the vehicle id, so the same vehicle gets the same team id on
                // every collect.
                val ta = AgentId(AgentLevel.TEAM, UUID.nameUUIDFromBytes("tank:${tid}".toByteArray()))
                val tank = Tank(ta, driver = AgentId(AgentLevel.NPC, npc.uuid))
                TankUnit(tank, sid, tid)
            }
        val next = found.associateBy { it.tank.agent }
        // Logs only when the set of tanks changes, not on every collect.
        if (next.keys != units.keys) {
            DebugFlags.log(LogGroup.VEHICLE, "[tank] event=roster tanks={}", found.map { "${it.vehicle}:${it.squad}" })
        }
        units = next
        // associateBy keeps the last entry per key, and the driverOf check in atWheel lets one NPC
        // per vehicle through.
        byMan = found.associateBy { it.tank.driver.id }
    }

    fun unit(team: AgentId): TankUnit? = units[team]
    fun unitOf(man: UUID): TankUnit? = byMan[man]
    fun tanks(squad: UUID): List<Tank> = units.values.filter { it.squad == squad }.map { it.tank }.sortedBy { it.agent.id }
    fun squads(): Set<UUID> = units.values.mapTo(HashSet()) { it.squad }
    /** Squad of the given tank team, if it is on the roster. */
    fun groupOf(team: AgentId): UUID? = units[team]?.squad
    fun center(squad: UUID): Vec3? {
        // Uses the position of the squad's first listed tank, not an average. Null when that
        // vehicle is not in this level.
        val unit = units.values.firstOrNull { it.squad == squad } ?: return null
        return level.getEntity(unit.vehicle)?.position()
    }
    fun clear() { units = emptyMap(); byMan = emptyMap() }

    companion object {
        /** Is the tank-crew `npc` driving the operational vehicle he is assigned to? */
        fun atWheel(npc: NpcEntity): Boolean {
            if (npc.npcClass != NpcClass.TANK_CREW) return false
            val vehicle = npc.vehicle ?: return false
            return vehicle.uuid == npc.assignedVehicleId && Ports.vehicles.isOperational(vehicle)
                && VehicleTransportClaims.driverOf(vehicle.uuid) == npc.uuid
        }
    }
}

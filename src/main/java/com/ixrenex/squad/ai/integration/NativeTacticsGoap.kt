/*
 * Extension functions on NativeTactics.World. snapshot resolves each requested squad to its living
 * members, a leader and a position, and hands them to Goap.snapshot together with points of
 * interest, directories, the time of day and C2 data. serviceable judges whether a vehicle needs
 * service or fuel and can take it.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.world.phys.Vec3

/*
 * Two members of NativeTactics.World that nothing calls: a world snapshot for a Goap planner and a
 * drone's serviceability, written against classes that exist nowhere in the mod (Goap, CatalogSquad,
 * PoiDirectory, SquadDirectory, PlatoonDirectory, TacticsMemory, SquadRank, ResourceExchange,
 * fpv.FpvDroneEntity). Kept here, out of the build (README), rather than lost.
 */

fun NativeTactics.World.snapshot(request: Goap.Request): Goap.WorldSnapshot? {
    // Ids that SquadManager cannot find are dropped rather than failed on.
    val squads = request.squads.mapNotNull { id ->
        val it = SquadManager.get(level.server, id) ?: return@mapNotNull null
        // Only members loaded in this level as living NpcEntity count; the rest are left out of
        // units and out of its size.
        val units = it.members.mapNotNull { squadMember -> level.getEntity(squadMember) as? NpcEntity }.filter { npc -> npc.isAlive }
        // Prefer an explicit LEADER. Otherwise use the living member nearest the order
        // point.
        val leader = units.find { npc -> npc.rank == SquadRank.LEADER } ?: units.minByOrNull { npc -> npc.position().distanceTo(request.order.at) }
        // With no living members, position is null. Otherwise the leader is always set by
        // the line above, so the averaging branch only applies to an empty list, where
        // takeIf yields null.
        val position = leader?.position() ?: units.takeIf(List<NpcEntity>::isNotEmpty)?.fold(Vec3.ZERO) { point, npc -> point.add(npc.position()) }?.multiply(1.0 / units.size, 1.0 / units.size, 1.0 / units.size)
        // The count passed is the living, loaded members, not the squad's roster.
        CatalogSquad(it, leader, request.squads.first(), 0, units.size, position)
    }
    // The C2 data is looked up for the order's faction, so every squad in one request shares it.
    val snapshot = Goap.snapshot(
        request.order,
        request.operation,
        PoiDirectory.all(level),
        SquadDirectory(squads, PlatoonDirectory.firebases),
        request.alive,
        level.dayTime,
        request.remaining,
        TacticsMemory.C2(
            PlatoonDirectory.mortar(level, request.order.faction),
            PlatoonDirectory.airfield(level, request.order.faction),
            PlatoonDirectory.blocked(level, request.order.faction)
        )
    )
    // A snapshot with no resolvable squad is reported as null rather than planned against.
    return if (snapshot.squads.isEmpty()) null else snapshot
}

fun NativeTactics.World.serviceable(vehicle: java.util.UUID, requirements: ResourceExchange.Resources): Boolean? {
    val entity = level.getEntity(vehicle) ?: return null
    if (entity.isRemoved || entity.health <= 0f) return null
    val data = (entity as? com.ixrenex.squad.fpv.FpvDroneEntity)?.data
    val state = data?.let(ResourceExchange::stateFor)
    // Null means the vehicle is gone or dead, and false means it is not a drone. A drone
    // with a pending resource state counts as serviceable only when the service request
    // returns null.
    return if (data == null || state != null) {
        if (data == null) false else resourceAction(entity, "WANT_TO_SERVICE", listOf(vehicle), true, requirements) == null
    } else {
        val value = data.storedFuel / data.fuelCapacity
        // && binds tighter than ||. Below REFUEL_BELOW always qualifies, while below 0.6
        // also needs enough available fuel. For example, 30 stored of 100 capacity gives
        // 0.3.
        value < ResourceExchange.REFUEL_BELOW || value < 0.6f &&
            ResourceExchange.available(resourceAction(entity, "WANT_TO_REFUEL", listOf(vehicle), true, requirements), state) >= requirements.fuel
    }
}

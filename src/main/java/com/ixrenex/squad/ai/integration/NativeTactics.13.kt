package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.AreaControlClock
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.UnverifiedContacts
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.Vision
import com.ixrenex.squad.combat.tactics.SquadTactics
import com.ixrenex.squad.combat.tactics.TacticalContact
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Process-local bridge between the pure task network and the server tactics
 * facts. It also owns the search time budget and the blackboard memory used by
 * the world snapshot, keeping adapter-only facts out of the pure layer.
 */
class NativeTactics {
    private class World(private val level: ServerLevel) {
        private val areaClocks = hashMapOf<java.util.UUID, AreaControlClock>()
        private val areaObservedAt = hashMapOf<java.util.UUID, Long>()
        private val areaTraces = hashMapOf<java.util.UUID, String>()
        private val areaOccupied = hashMapOf<java.util.UUID, Boolean>()
        private val unverified = hashMapOf<java.util.UUID, MutableMap<java.util.UUID, Vec3>>()
        private val unverifiedSeen = hashMapOf<java.util.UUID, MutableMap<java.util.UUID, Long>>()
        private val areaTasks = hashMapOf<java.util.UUID, AreaControlTask>()

        fun snapshot(request: Goap.Request): Goap.WorldSnapshot? {
            val squads = request.squads.mapNotNull { id ->
                val it = SquadManager.get(level.server, id) ?: return@mapNotNull null
                val units = it.members.mapNotNull { squadMember -> level.getEntity(squadMember) as? NpcEntity }.filter { npc -> npc.isAlive }
                // Prefer an explicit LEADER. Otherwise use the living member nearest the order
                // point.
                val leader = units.find { npc -> npc.rank == SquadRank.LEADER } ?: units.minByOrNull { npc -> npc.position().distanceTo(request.order.at) }
                // With no living members, position is null. Otherwise the leader is always set by
                // the line above, so the averaging branch only applies to an empty list, where
                // takeIf yields null.
                val position = leader?.position() ?: units.takeIf(List<NpcEntity>::isNotEmpty)?.fold(Vec3.ZERO) { point, npc -> point.add(npc.position()) }?.multiply(1.0 / units.size, 1.0 / units.size, 1.0 / units.size)
                CatalogSquad(it, leader, request.squads.first(), 0, units.size, position)
            }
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

        fun combatView(squad: java.util.UUID): TacticalSnapshot? {
            val source = SquadManager.get(level.server, squad) ?: return null
            val whole = SquadTactics.snapshot(level, source)
            return whole
        }

        fun serviceable(vehicle: java.util.UUID, requirements: ResourceExchange.Resources): Boolean? {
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

        private fun observeArea(task: AreaControlTask, squads: List<Squad>, now: Long) {
            areaTasks[task.operation] = task
            val point = task.objective.native()
            val observers = squads
                .flatMap { saved ->
                    saved.members.mapNotNull { id -> level.getEntity(id) as? NpcEntity }
                }
                .filter { it.isAlive && it.vehicle == null }
            val contacts = squads
                .flatMap { squad ->
                    combatView(squad.id)?.contacts.orEmpty()
                }
                .filter { now - it.seenAt <= 200L && it.position.distanceTo(point) <= 48.0 }
                .distinctBy { it.id }
            // The linked map keeps insertion order, so the two re-checks below take the earliest
            // remembered positions first.
            val remembered = unverified.getOrPut(task.operation) { linkedMapOf() }
            val remembered_since = unverifiedSeen.getOrPut(task.operation) { hashMapOf() }
            contacts.forEach { contact ->
                remembered[contact.id] = contact.position
                remembered_since[contact.id] = now
            }
            // Iterate a copy so entries can be removed inside the loop.
            remembered.toMap().forEach { (id, position) ->
                val seen = now - remembered_since.getOrPut(id) { now }
                if (UnverifiedContacts.expired(position.distanceTo(point), seen)) {
                    remembered.remove(id)
                    remembered_since.remove(id)
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[htn] operation={} event=unverified_expired at={} distance={} unseen={}",
                        task.operation,
                        BlockPos.containing(position).toShortString(),
                        position.distanceTo(point).toInt(),
                        seen
                    )
                }
            }
            val known = contacts.mapTo(hashSetOf(), TacticalContact::id)
            var discovered = false
            // Re-check up to two remembered positions that no current contact covers.
            for ((id, position) in remembered.toMap().entries.filter { it.key !in known }.take(2)) {
                // Positions in unloaded chunks are skipped, not queried.
                if (!level.hasChunkAt(BlockPos.containing(position))) continue
                val witness = observers.firstOrNull { npc ->
                    npc.position().distanceTo(position) <= 160.0 &&
                        Vision.inCone(npc.position(), npc.yHeadRot, position) &&
                        DetectionSightline.visible(level, npc.eyePosition, position.add(0.0, 1.5, 0.0), npc)
                } ?: continue
                val enemies = level.getEntitiesOfClass(
                    LivingEntity::class.java,
                    AABB(position, position).inflate(4.0)
                ) { it.isPickable && isWitnessEnemy(witness, it) }
                // A visible remembered position with no enemy within 4 blocks is treated as
                // verified empty and forgotten.
                if (enemies.isEmpty()) {
                    remembered.remove(id)
                    remembered_since.remove(id)
                    continue
                }
                discovered = true
                enemies.forEach { SquadTactics.observe(witness, it) }
            }
            val present = observers.count { it.position().distanceTo(point) <= 24.0 }
            // At least half of all members, rounded up, must be within 24 blocks. For example, 5
            // members need 3, and 0 members still need 1.
            val required = maxOf(1, (squads.sumOf { it.members.size } + 1) / 2)
            val occupied = present >= required
            areaOccupied[task.operation] = occupied
            // Only an occupied area with no fresh contacts is actively searched. The 16-candidate
            // and 4-observer caps bound the per-call cost.
            if (occupied && contacts.isEmpty()) {
                val reference = observers.firstOrNull()
                if (reference != null) {
                    val candidates = level.getEntitiesOfClass(
                        LivingEntity::class.java,
                        AABB(point, point).inflate(24.0)
                    ) { enemy -> enemy.isPickable && isReferenceEnemy(reference, enemy) }
                    for (enemy in candidates.take(16)) {
                        val witness = observers.take(4).firstOrNull { npc ->
                            Vision.inCone(npc.position(), npc.yHeadRot, enemy.position()) &&
                                DetectionSightline.canSee(npc, enemy)
                        } ?: continue
                        SquadTactics.observe(witness, enemy)
                        remembered[enemy.uuid] = enemy.position()
                        remembered_since[enemy.uuid] = now
                        discovered = true
                    }
                }
            }
            val sighted = occupied && observers.any { npc ->
                npc.position().distanceTo(point) <= 24.0 &&
                    Vision.inCone(npc.position(), npc.yHeadRot, point) &&
                    DetectionSightline.visible(level, npc.eyePosition, point.add(0.0, 1.5, 0.0), npc)
            }
            // All four corners of the 48 by 48 square around the objective must be loaded. Only
            // then, with no unverified positions left, may the clock treat the area as clear.
            val loaded = listOf(-24, 24).all { dx ->
                listOf(-24, 24).all { dz -> level.hasChunkAt(BlockPos.containing(point.add(dx.toDouble(), 0.0, dz.toDouble()))) }
            }
            val threatened = observers.any {
                it.incomingFire.recentPoint(now) != null || it.holds(com.ixrenex.squad.entity.NpcActivity.EVADE)
            }
            val clock = areaClocks.getOrPut(task.operation) { AreaControlClock() }
            clock.observe(now, occupied, sighted, loaded && remembered.isEmpty(), contacts.isNotEmpty() || discovered || threatened)
            areaObservedAt[task.operation] = now
            if (DebugFlags.on(LogGroup.ORDER)) {
                val trace = "present=$present/$required sighted=$sighted unverified=${remembered.size} contacts=${contacts.size} discovered=$discovered fire=$threatened loaded=$loaded swept=${clock.swept} counting=${clock.heldTicks > 0}"
                // put returns the previous trace, so a line is logged only when the state changes.
                if (areaTraces.put(task.operation, trace) != trace) {
                    DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=area_clock {} heldTicks={} nearestContact={} unverifiedAt={}", task.operation, trace, clock.heldTicks, contacts.minOfOrNull { it.position.distanceTo(point).toInt() }, remembered.values.take(3).map { BlockPos.containing(it).toShortString() })
                }
            }
        }

    }

}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.SquadAlarms
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.team.Diplomacy
import java.util.UUID
import net.minecraft.server.level.ServerLevel

class NativeTactics {

    private class World(
        private val level: ServerLevel,
        private val engageBands: HashMap<UUID, EngageBands>,
        private val grenades: GrenadeChoice,
        private val medics: MedicCare,
        private val selfCare: SelfTreatCare,
        private val supplies: SupplyCare,
        private val fireSupport: FireSupportWorld,
        private val air: AirWorld,
        private val tanks: TankWorld,
        private val drones: DroneWorld,
        private val loneOperators: HashSet<UUID>,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val sharedViews: HashMap<UUID, TacticalSnapshot>,
        private val alarms: HashMap<UUID, SquadAlarms>,
    ) {

        private fun manFacts(facts: FactSnapshot, id: AgentId, npc: NpcEntity, now: Long): FactSnapshot {
            var result = EngageFacts.observe(facts, npc, engageOf(npc), engageBands.getOrPut(npc.uuid) { EngageBands() }, now)
            result = grenades.observe(result, npc, now)
            result = medics.observe(result, npc, now)
            result = selfCare.observe(result, npc, now)
            result = supplies.observe(result, npc, now)
            if (fireSupport.roster.unitOf(npc.uuid) != null) {
                result = fireSupport.manFacts(result, npc)
            }
            if (air.roster.unitOf(npc.uuid) != null) {
                result = air.manFacts(result, npc)
            }
            if (tanks.roster.unitOf(npc.uuid) != null) {
                result = tanks.manFacts(result, npc)
            }
            if (DroneWorld.operates(npc)) {
                // The last argument is true unless this operator is in loneOperators.
                result = drones.manFacts(result, npc, teamTarget(id, npc), npc.uuid !in loneOperators)
            }
            return result
        }

        fun heard(squad: UUID, at: Point3, now: Long, walk: Boolean) {
            alarms.getOrPut(squad) { SquadAlarms() }.heard(at, now, walk)
        }

        // Merges the contacts of allied squads in the same operation, keeping the latest report per contact.
        fun combatView(squad: UUID): TacticalSnapshot? {
            // A cached merged view is returned as is, so snapshot changes made after caching do
            // not show here.
            sharedViews[squad]?.let { return it }
            val own = snapshots[squad] ?: return null
            // Falls back to the operation the squad has pending but not yet joined.
            val scope = operations.operationOf(squad)
                ?: operations.pending(squad)?.operation?.let { operations.operation(it) }
            // An unknown squad gets its own snapshot back without merging, and that result is not
            // cached.
            val faction = SquadManager.get(level).get(squad)?.faction ?: return own
            // The squad can also be an operation member, so its contacts may appear twice;
            // grouping by id merges them. Only snapshots of allied squads are added.
            val contacts = (listOf(own) + (scope?.members?.keys ?: emptySet()).mapNotNull { id ->
                snapshots[id]?.takeIf {
                    SquadManager.get(level).get(id)?.let { saved -> Diplomacy.allied(faction, saved.faction) } ?: false
                }
            })
                .flatMap { it.contacts }
                .groupBy { it.id }
                .values
                .map { reports -> reports.maxBy { it.seenAt } }
            return own.copy(contacts = contacts).also { sharedViews[squad] = it }
        }

        // True when another ready allied member recently fired within 24 blocks of the intent's focus.
        private fun covering(intent: PositionIntent): Boolean {
            val focus = intent.focus?.let { native_(it) } ?: return false
            val npc = level.getEntity(intent.actor.id) as? NpcEntity ?: return false
            val own = npc.currentSquad() ?: return false
            val op = operations.operationOf(own.id)
            // With no operation, only the actor's own squad is checked.
            val squads = (op?.members?.keys ?: setOf(own.id)).filter { id ->
                SquadManager.get(level).get(id)?.let { Diplomacy.allied(own.faction, it.faction) } ?: false
            }
            return squads.asSequence()
                .mapNotNull(snapshots::get)
                .flatMap { it.members.asSequence() }
                .any {
                    // The actor's own fire never counts, and a missing fire position counts as not
                    // covering.
                    it.id != npc.uuid && it.ready && it.canFire && it.recentFire &&
                        it.recentFireAt?.distanceTo(focus)?.let { distance -> distance <= 24.0 } == true
                }
        }
    }
}

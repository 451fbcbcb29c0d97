package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.OperationStatus
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.ApproachSectors
import com.ixrenex.squad.ai.tactics.ArcStall
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.CallOff
import com.ixrenex.squad.ai.tactics.ClosingPost
import com.ixrenex.squad.ai.tactics.CombatStrength
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.FallBack
import com.ixrenex.squad.ai.tactics.OperationStanding
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.AttackStrength
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadReports
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

class NativeTactics {

    /**
     * Tactical state of the native operations in one level: weighs the strength
     * of each operation's attacking squads and calls off an attack that has to
     * withdraw.
     */
    private class World(
        private val level: ServerLevel,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val attacks: HashMap<UUID, AttackProgress>,
        private val sectors: HashMap<UUID, ApproachSectors<SectorGroup>>,
        private val arcStalls: HashMap<UUID, ArcStall>,
        private val sectorTraces: HashMap<UUID, Map<SectorGroup, Double>>,
        private val flankTraces: HashMap<UUID, Int>,
        private val sectorsHeld: HashMap<UUID, Boolean>,
        private val frontRises: HashMap<UUID, Pair<Long, Point3>>,
        private val refusedRises: HashMap<UUID, MutableList<Vec3>>,
        private val boundTraces: HashMap<UUID, Map<UUID, ClosingPost>>,
        private val standings: HashMap<UUID, OperationStanding>
    ) {
        /** Squads on this operation's ground (or the squad with the operation's own
         * id when there is no ground) that are attacking, active and have no
         * pending operation change. */
        private fun attacking(operation: UUID): List<Squad> {
            val squads = SquadManager.get(level)
            val field = operations.operation(operation)
            // With no operation record or no ground, the operation id itself is looked up as a
            // squad id.
            val family = field?.ground?.keys ?: setOf(operation)
            return family.mapNotNull(squads::get).filter {
                it.order == SquadOrder.ATTACK &&
                    it.commandOutcome == CommandOutcome.ACTIVE &&
                    operations.pending(it.id) == null
            }
        }

        /** Weighs the able members of the counted attacking squads against their
         * attack base. On WITHDRAW the result carries a call-off with the fall-back
         * point of every squad that has one. */
        private fun measure(operation: UUID, now: Long): AttackMeasure {
            val squads = attacking(operation)
            // Only squads without barracks, not remnants, and with a recorded
            // attack base are counted.
            val counted = squads.filter {
                it.barracks == null &&
                    !it.attackRemnant &&
                    it.attackBase != null
            }
            if (counted.isEmpty()) {
                standings.remove(operation)
                return AttackMeasure.STEADY
            }
            // The filter above guarantees attackBase is non-null here; bases and able counts are
            // summed across all counted squads before the standing is judged.
            val base = counted.sumOf { it.attackBase!! }
            val able = counted.sumOf { AttackStrength.count(it, level).able }
            val standing = CombatStrength.standing(able, base)
            // put returns the previous standing, so the log fires on the first measure and on each
            // change, not on every tick.
            if (standings.put(operation, standing) != standing) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[htn] operation={} event=attack_standing standing={} able={} base={} tick={}",
                    operation,
                    standing,
                    able,
                    base,
                    now
                )
            }
            // Only WITHDRAW carries a call-off; every other standing is reported bare.
            if (standing != OperationStanding.WITHDRAW) return AttackMeasure(standing)
            val fallBacks = counted
                .mapNotNull { squad -> fallBack(squad)?.let { squad.id to it } }
                .toMap()
            // The call-off is partial when some attacking squads were not counted (barracks,
            // remnant or no attack base).
            return AttackMeasure(
                standing,
                CallOff(
                    operation = operation,
                    squads = counted.map { it.id },
                    able = able,
                    base = base,
                    partial = counted.size < squads.size,
                    fallBacks = fallBacks
                )
            )
        }

        /** The point a squad falls back to, judged from its tactical snapshot and
         * its first loaded member; null when either is missing or no retreat is
         * found. */
        private fun fallBack(squad: Squad): FallBack? {
            val report = snapshots[squad.id] ?: return null
            // Members not loaded or not NpcEntity are skipped; the first match judges the retreat.
            val commander = squad.members.firstNotNullOfOrNull { level.getEntity(it) as? NpcEntity }
                ?: return null
            val retreat = AttackStrength.fallBack(level, squad, commander, report) ?: return null
            return FallBack(point(retreat.point), retreat.toSupply)
        }

        /** Carry out a call-off: each called-off squad that is still attacking
         * withdraws under `"attack_strength"`, moving to its fall-back point when it
         * has one. A partial call-off detaches those squads from the operation; a
         * full one also withdraws the support squads and cancels the operation. */
        fun carryOut(callOff: CallOff, now: Long): ActionUpdate {
            val squads = SquadManager.get(level)
            val operation = callOff.operation
            // The call-off may be stale, so squads are checked again: any that stopped attacking,
            // lost ACTIVE outcome or gained a pending change are left alone.
            val off = attacking(operation).mapTo(HashSet()) { it.id }
            val recalled = callOff.squads.filter(off::contains).mapNotNull(squads::get)
            // None of the called-off squads is attacking any more.
            if (recalled.isEmpty()) {
                // Nothing is left to recall, so the action still completes, with its own evidence.
                return ActionUpdate.Completed(listOf(ActionEvidence("attack_already_left", now)))
            }
            for (squad in recalled) {
                val fallBack = callOff.fallBacks[squad.id]
                squads.withdraw(squad.id, "attack_strength")
                if (fallBack != null) {
                    squads.setObjective(
                        level,
                        squad.id,
                        BlockPos.containing(fallBack.point.x, fallBack.point.y, fallBack.point.z)
                    )
                }
                SquadReports.attackCalledOff(
                    level.server,
                    squad,
                    callOff.able,
                    callOff.base,
                    fallBack?.toSupply
                )
            }
            // Cleared so the next measure of this operation logs its standing afresh.
            standings.remove(operation)
            if (callOff.partial) {
                // The rest still fight: only the recalled squads leave the operation.
                for (squad in recalled) operations.detach(squad.id)
            } else {
                val view = operations.operation(operation)
                // Support withdrawal and cleanup happen only while the operation is still ACTIVE;
                // a partial call-off leaves the operation and its tracking in place.
                if (view?.status == OperationStatus.ACTIVE) {
                    // The whole attack ends: support squads stand down as well, and
                    // the operation's tracking is dropped.
                    val objective = operations.operation(operation)?.entry?.center
                    for (id in operations.operation(operation)?.support?.keys.orEmpty()) {
                        squads.withdraw(id, "operation_losses")
                        squads.setObjective(level, id, supportFallBack(id, callOff, objective))
                    }
                    // Every per-operation map below is keyed by the operation id and is dropped
                    // with it.
                    operations.finish(operation, OperationStatus.CANCELLED)
                    attacks.remove(operation)
                    sectors.remove(operation)
                    arcStalls.remove(operation)
                    forgetManoeuvre(operation)
                    sectorTraces.remove(operation)
                    flankTraces.remove(operation)
                    boundTraces.remove(operation)
                    sectorsHeld.remove(operation)
                    frontRises.remove(operation)
                    refusedRises.remove(operation)
                }
            }
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] operation={} event=attack_called_off squads={} partial={} able={} base={}",
                operation,
                recalled.size,
                callOff.partial,
                callOff.able,
                callOff.base
            )
            return ActionUpdate.Completed(listOf(ActionEvidence("attack_called_off", now)))
        }

        /** The position a support squad stands down on: the call-off fall-back
         * point nearest the squad's centre, unless that point lies closer to the
         * objective than the squad already stands; otherwise the centre itself.
         * Null when no member of the squad is loaded. */
        private fun supportFallBack(id: UUID, callOff: CallOff, objective: Point3?): BlockPos? {
            val squad = SquadManager.get(level).get(id) ?: return null
            // Only loaded members count toward the centre, which is their mean position; members
            // at x=0 and x=10 give x=5.
            val men = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            if (men.isEmpty()) return null
            val here = Point3(
                men.sumOf { it.x } / men.size,
                men.sumOf { it.y } / men.size,
                men.sumOf { it.z } / men.size
            )
            // Horizontal distance; height is ignored.
            val flat = { a: Point3, b: Point3 -> Math.hypot(a.x - b.x, a.z - b.z) }
            // The nearest fall-back is checked against the objective. With the objective at (0,0)
            // and the squad at (30,0), a point at (20,0) lies 20 away, nearer than 30, so it is
            // refused and the centre is used; a point at (40,0) is taken.
            val fallBack = callOff.fallBacks.values
                .map { it.point }
                .minByOrNull { flat(it, here) }
                // A point nearer the objective than the squad stands is not taken.
                .takeIf {
                    // Equal distance counts as not nearer, so such a point is accepted; with no
                    // objective, the nearest point is always taken.
                    objective == null ||
                        flat(it, objective) >= flat(here, objective)
                }
                ?: here
            // BlockPos.containing floors each coordinate, so 5.7 becomes 5 and -0.5 becomes -1.
            return BlockPos.containing(fallBack.x, fallBack.y, fallBack.z)
        }

    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.ActionBinding
import com.ixrenex.squad.ai.tactics.AirSupport
import com.ixrenex.squad.ai.tactics.AmmoWithdrawal
import com.ixrenex.squad.ai.tactics.ArmourResponse
import com.ixrenex.squad.ai.tactics.ArmourUnit
import com.ixrenex.squad.ai.tactics.Boarding
import com.ixrenex.squad.ai.tactics.CoverCycle
import com.ixrenex.squad.ai.tactics.CoverMove
import com.ixrenex.squad.ai.tactics.CrewDuty
import com.ixrenex.squad.ai.tactics.DigIn
import com.ixrenex.squad.ai.tactics.DriveDuty
import com.ixrenex.squad.ai.tactics.DroneStrike
import com.ixrenex.squad.ai.tactics.EngageUnit
import com.ixrenex.squad.ai.tactics.FireSupport
import com.ixrenex.squad.ai.tactics.FlightDuty
import com.ixrenex.squad.ai.tactics.GrenadeThrow
import com.ixrenex.squad.ai.tactics.Grenades
import com.ixrenex.squad.ai.tactics.GunDuty
import com.ixrenex.squad.ai.tactics.HoldHole
import com.ixrenex.squad.ai.tactics.LeaveHole
import com.ixrenex.squad.ai.tactics.MedicalCare
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.ai.tactics.Resupply
import com.ixrenex.squad.ai.tactics.SelfCare
import com.ixrenex.squad.ai.tactics.SelfTreatment
import com.ixrenex.squad.ai.tactics.StationManning
import com.ixrenex.squad.ai.tactics.StrikeDuty
import com.ixrenex.squad.ai.tactics.SupplyTrip
import com.ixrenex.squad.ai.tactics.TacticalDomain
import com.ixrenex.squad.ai.tactics.TankSupport
import com.ixrenex.squad.ai.tactics.Treatment
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadReports
import java.util.HashSet
import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

class NativeTactics {

    /** Executes the tactical actions of the squads in one level. */
    private class World(
        private val level: ServerLevel,
        private val recon: ReconWatch,
        private val operations: OperationRegistry,
        private val assaulting: HashSet<UUID>,
        private val assaultBegun: HashSet<UUID>,
    ) {

        /** Whether [squad] is under the recon hold-fire rule. */
        fun squadHoldsFire(squad: Squad): Boolean {
            return ReconRules.holdsFire(
                company(squad),
                squad.order == SquadOrder.ATTACK && recon.sawEnemy(squad),
                recon.discovered(squad),
                recon.reported(squad),
                // whether the operation the squad is committed to is assaulting
                operations.committedTo(squad.id)?.id?.let { assaulting.contains(it) || assaultBegun.contains(it) } ?: false,
            )
        }

        /**
         * Pulls back each squad whose recon was discovered, when the recon rules say it retreats.
         *
         * The squad is sent 80 blocks further away from the threat, or from its objective when no
         * threat position is known, along the line through the squad's centre.
         */
        private fun withdrawDiscovered() {
            // Returns early so the squad manager is not fetched when nothing is pending.
            if (recon.pending.isEmpty()) return
            val manager = SquadManager.get(level)
            // Iterates over a copy because entries are removed from recon.pending inside the loop.
            // Each entry is removed before any check, so a squad skipped below is dropped rather
            // than retried on a later pass.
            for ((squadId, target) in recon.pending.toList()) {
                recon.pending.remove(squadId)
                val squad = manager.get(squadId) ?: continue
                if (!ReconRules.retreats(company(squad), squad.order == SquadOrder.ATTACK, recon.sawEnemy(squad))) continue
                // Squads already retreating or following are not redirected.
                if (squad.order == SquadOrder.RETREAT || squad.order == SquadOrder.FOLLOW) continue
                // Members that do not resolve to an NpcEntity in this level are left out. With
                // none left, the squad is skipped, which also keeps the averages below off an
                // empty list.
                val members = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
                if (members.isEmpty()) continue
                // The centre is the plain average of the loaded members' coordinates.
                val position = Point3(members.map { it.x }.average(), members.map { it.y }.average(), members.map { it.z }.average())
                // A known threat position takes precedence over the squad's objective. With
                // neither, the entry is simply dropped because it was already removed.
                val objective = target?.point()
                    ?: squad.objective?.center?.point()
                    ?: continue
                // The added distance is horizontal only (hypot over x and z), and the stand-off Y
                // is taken from the squad's own average height. For example, a squad centred 30
                // and 40 blocks from the objective on x and z is 50 blocks away, so it is sent to
                // the point 130 blocks out along the same line.
                val standOff = ReconProgress.along(objective, position, Math.hypot(position.x - objective.x, position.z - objective.z) + 80.0)
                manager.withdraw(squadId, "recon_discovered")
                manager.setObjective(level, squadId, BlockPos.containing(standOff.x, position.y, standOff.z))
                DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=withdraw to={}", squadId, standOff)
                SquadReports.reconDiscovered(level.server, squad)
            }
        }

        /**
         * The company [squad] keeps in its operation: alone, with at least one squad that is not
         * recon, mortar or drone (infantry), or with such support squads only.
         */
        private fun company(squad: Squad): ReconRules.Company {
            val manager = SquadManager.get(level)
            val operation = operations.operationOf(squad.id)
            val committed = operation?.members?.keys.orEmpty()
            val reinforcing = operation?.let { operations.reinforcing(it.id) }.orEmpty()
            // Mates are the committed squads plus those reinforcing the operation, excluding this
            // squad. Ids that no longer resolve to a squad are ignored.
            val mates = (committed + reinforcing).filter { it != squad.id }.mapNotNull { manager.get(it) }
            return when {
                // This also covers a squad that belongs to no operation, since both sources are
                // then empty.
                mates.isEmpty() -> ReconRules.Company.ALONE
                // A single mate that is not recon, mortar or drone is enough to make the company
                // infantry.
                mates.any { !manager.isReconSquad(it) && !manager.isMortarSquad(it) && !manager.isDroneSquad(it) } -> ReconRules.Company.INFANTRY
                else -> ReconRules.Company.SUPPORT
            }
        }

        /** The binding that executes [EngageUnit] for [TacticalDomain.ENGAGE]. */
        private fun engageBinding(): List<ActionBinding<EngageUnit>> = listOf(
            ActionBinding(TacticalDomain.ENGAGE) { ticket, action -> engageExecution(ticket, action) },
        )

        /** The binding that executes a [GrenadeThrow] for [Grenades.ACTION]. */
        private fun grenadeBinding(): List<ActionBinding<GrenadeThrow>> = listOf(
            ActionBinding(Grenades.ACTION) { ticket, action -> grenadeExecution(ticket, action) },
        )

        /** The bindings for resupply: a [SupplyTrip] and an [AmmoWithdrawal]. */
        private fun supplyBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(Resupply.TRIP_ACTION) { ticket, action -> supplyTripExecution(ticket, action) },
            ActionBinding(Resupply.WITHDRAW_ACTION) { ticket, action -> ammoWithdrawalExecution(ticket, action) },
        )

        /** The bindings for treating wounds: a [Treatment] by a medic and a [SelfTreatment]. */
        private fun medicBinding(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(MedicalCare.ACTION) { ticket, action -> treatmentExecution(ticket, action) },
            ActionBinding(SelfCare.ACTION) { ticket, action -> selfTreatmentExecution(ticket, action) },
        )

        /** The binding that executes [CrewDuty] for [FireSupport.ACTION]. */
        private fun crewBinding(): List<ActionBinding<CrewDuty>> = listOf(
            ActionBinding(FireSupport.ACTION) { ticket, action -> crewExecution(ticket, action) },
        )

        /** The bindings for air support: [FlightDuty] and [GunDuty]. */
        private fun airBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(AirSupport.FLIGHT) { ticket, action -> flightExecution(ticket, action) },
            ActionBinding(AirSupport.TURRET) { ticket, action -> gunExecution(ticket, action) },
        )

        /**
         * The binding that executes [DriveDuty] for [TankSupport.DRIVE].
         */
        private fun tankBinding(): List<ActionBinding<DriveDuty>> = listOf(
            ActionBinding(TankSupport.DRIVE) { ticket, action -> driveExecution(ticket, action) },
        )

        /**
         * The binding that executes [StrikeDuty] for [DroneStrike.ACTION].
         */
        private fun droneBinding(): List<ActionBinding<StrikeDuty>> = listOf(
            ActionBinding(DroneStrike.ACTION) { ticket, action -> strikeExecution(ticket, action) },
        )

        /** The bindings for [Boarding] and [StationManning]. */
        private fun allotmentBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(TacticalDomain.BOARD) { ticket, action -> boardingExecution(ticket, action) },
            ActionBinding(TacticalDomain.MAN_STATIONS) { ticket, action -> stationManningExecution(ticket, action) },
        )

        /**
         * The bindings for the armour response ([ArmourUnit]) and the cover actions: [CoverMove],
         * [CoverCycle], [DigIn], [HoldHole] and [LeaveHole].
         */
        private fun coverBindings(): List<ActionBinding<out Any>> = listOf(
            ActionBinding(ArmourResponse.ACTION) { ticket, action -> armourExecution(ticket, action) },
            ActionBinding(TacticalDomain.COVER_MOVE) { ticket, action -> coverMoveExecution(ticket, action) },
            ActionBinding(TacticalDomain.COVER_CYCLE) { ticket, action -> coverCycleExecution(ticket, action) },
            ActionBinding(TacticalDomain.DIG) { ticket, action -> digInExecution(ticket, action) },
            ActionBinding(TacticalDomain.HOLD_HOLE) { ticket, action -> holdHoleExecution(ticket, action) },
            ActionBinding(TacticalDomain.LEAVE_HOLE) { ticket, action -> leaveHoleExecution(ticket, action) },
        )

    }
}

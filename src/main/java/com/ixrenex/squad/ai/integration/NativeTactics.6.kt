package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.OperationView
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.combat.tactics.AttackStrength
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import java.util.UUID
import net.minecraft.server.level.ServerLevel

/**
 * Tactical checks for squads taking part in operations.
 */
object NativeTactics {

    /**
     * Per-level tactical state. Recon progress, starting strength and intel hold points are each keyed
     * to the squad's current order stamp, so a new order starts them afresh.
     */
    private class World(
        private val level: ServerLevel,
        private val recon: ReconWatch,
        private val operations: OperationRegistry,
        private val snapshots: HashMap<UUID, TacticalSnapshot>,
        private val reconProgress: HashMap<UUID, ReconProgress>,
        private val intelReleased: HashSet<UUID>,
        private val intelStrength: HashMap<UUID, Pair<Int, Int>>,
        private val intelHolds: HashMap<UUID, Pair<Int, Point3>>
    ) {
        /**
         * Whether an operation should still hold its assault while its recon squads gather intel.
         * Once an operation is released it stays released.
         */
        fun operationWaits(operation: OperationView, now: Long): Boolean {
            if (intelReleased.contains(operation.id)) return false
            val manager = SquadManager.get(level)
            val squads = operation.members.keys.mapNotNull { manager.get(it) }

            // Recon squads that are not attacking or have no members drop out, so an operation
            // whose recon squads are all gone or reassigned stops waiting.
            val recons = squads.filter {
                manager.isReconSquad(it) &&
                    it.order == SquadOrder.ATTACK && it.members.isNotEmpty()
            }
            // No active recon squads: nothing to wait for.
            if (recons.isEmpty()) return false

            // When the first recon squad reached its post under its current order.
            val atPost = recons.mapNotNull { recon ->
                reconProgress[recon.id]?.takeIf { it.stamp == recon.orderStamp }?.postFrom
            }.minOrNull()

            // Attacking infantry that is already in contact.
            val engaged = squads.filter { attackingInfantry(it) }.filter { infantryEngaged(it) }

            val waits = ReconRules.awaitsIntel(
                sinceIssued = now - operation.issuedAt,
                sinceAtPost = atPost?.let { now - it },
                allUndiscovered = recons.all { !recon.discovered(it) },
                anyReportsDone = recons.any { reconProgress[it.id]?.takeIf { p -> p.stamp == it.orderStamp }?.reportsDone == true },
                assaultEngaged = engaged.isNotEmpty()
            )

            // add returns true only the first time, so the release is logged once; from then on
            // the early return above skips every check.
            if (!waits && intelReleased.add(operation.id)) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] operation={} event=intel_wait_end engaged={}",
                    operation.id, engaged.map { it.name }
                )
            }
            return waits
        }

        /**
         * Whether this squad has met the enemy: incoming fire in its snapshot, or fewer living members
         * than when it was first checked under its current order.
         */
        private fun infantryEngaged(squad: Squad): Boolean {
            // Incoming fire returns before the baseline is recorded, so a squad first checked
            // under fire gets its baseline on a later, quiet check.
            if ((snapshots[squad.id]?.incoming?.isNotEmpty()) == true) return true
            val living = AttackStrength.count(squad, level).living
            // The first check under an order stamp records the living count as a baseline and
            // reports no contact. Later checks count as engaged only when living falls below it,
            // e.g. baseline 8, now 7.
            return (intelStrength[squad.id]?.takeIf { it.first == squad.orderStamp }
                ?.let { living < it.second })
                ?: run { intelStrength[squad.id] = squad.orderStamp to living; false }
        }

        /**
         * The point short of the squad's objective where it holds while recon works, at the recon
         * squads' largest staging distance (90 by default). Cached for the current order once settled.
         */
        private fun intelHoldPoint(saved: Squad, centre: Point3): Point3? {
            // A hold saved under an earlier order stamp is ignored and recomputed.
            intelHolds[saved.id]?.takeIf { it.first == saved.orderStamp }?.let { return it.second }
            // Without an objective centre there is no hold point, and nothing is cached.
            val you = saved.objective?.center?.let { point(it) } ?: return null
            val manager = SquadManager.get(level)
            val recons = (operations.committedTo(saved.id)?.members?.keys ?: emptySet<UUID>())
                .mapNotNull { manager.get(it) }
                .filter { manager.isReconSquad(it) }
            val progress = recons.mapNotNull { reconProgress[it.id]?.takeIf { p -> p.stamp == it.orderStamp } }
            // Progress from an earlier order stamp is ignored, so squads on a new order fall back
            // to 90.
            val range = progress.maxOfOrNull { it.stagingDistance } ?: 90.0
            val hold = ReconProgress.shortOf(you, centre, range)
            // Settled only once every recon squad has reported progress and none is still staging without a reach.
            if (progress.size == recons.size && progress.none { it.reach == null && it.stage == ReconStage.STAGING }) {
                // Until settled the hold is recomputed on every call, so it can move as recon
                // squads report larger staging distances.
                intelHolds[saved.id] = saved.orderStamp to hold
            }
            return hold
        }

        /**
         * Whether this attacking infantry squad has an intel hold point settled for its current order.
         */
        fun holdsShort(saved: Squad): Boolean {
            if (!attackingInfantry(saved)) return false
            // True only after the hold point has settled for the current order.
            return intelHolds[saved.id]?.takeIf { it.first == saved.orderStamp } != null
        }

        /**
         * An attacking squad that is neither recon, mortar nor drone.
         */
        private fun attackingInfantry(squad: Squad): Boolean {
            val manager = SquadManager.get(level)
            return squad.order == SquadOrder.ATTACK && !manager.isReconSquad(squad) &&
                    !manager.isMortarSquad(squad) && !manager.isDroneSquad(squad)
        }

        // Known contacts of the squad's faction within 48 blocks (horizontally) of the objective.
        private fun enemiesAt(saved: Squad, objective: Point3, now: Long): Set<UUID> =
            TeamAwareness.knownContacts(saved.faction, now).filterTo(HashSet()) { id ->
                level.getEntity(id)?.let { entity ->
                    Math.hypot(entity.x - objective.x, entity.z - objective.z) <= 48.0
                } ?: false
            }
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.ReconProgress
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.Noticing
import com.ixrenex.squad.combat.ReconReach
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.combat.tactics.TacticalSnapshotCollector
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadReports
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID

object NativeTactics {

    enum class IntelWait {
        NONE,
        WAITING,
        WITH_RECON,
    }

    /** Per-level recon, intel and assault state for the squads. */
    private class World(
        private val level: ServerLevel,
        private val recon: ReconWatch,
        private val operations: OperationRegistry,
        private val reconProgress: HashMap<UUID, ReconProgress>,
        private val reconnoitring: HashSet<UUID>,
        private val stalking: HashSet<UUID>,
        private val intelWaits: HashMap<UUID, IntelWait>,
        private val intelReleased: HashSet<UUID>,
        private val assaulting: HashSet<UUID>,
        private val intelAnnounced: HashSet<UUID>,
    ) {

        /**
         * Advances the squad's recon progress and returns its stage with the point to hold,
         * or null when the squad is not on hidden recon.
         */
        private fun reconStage(saved: Squad, centre: Point3, now: Long): Pair<ReconStage, Point3>? {
            val objective = saved.objective?.center?.let(::point)
            // Leaving hidden recon, or having no objective, clears all three recon records so the
            // squad stops counting as reconnoitring or stalking.
            if (objective == null || !hiddenRecon(saved)) {
                reconProgress.remove(saved.id)
                reconnoitring.remove(saved.id)
                stalking.remove(saved.id)
                return null
            }
            // A stored progress is reused only while its stamp matches the squad's order stamp, so
            // any new order restarts recon from a fresh ReconProgress.
            val progress = reconProgress[saved.id]
                ?.takeIf { it.stamp == saved.orderStamp }
                ?: ReconProgress(saved.orderStamp).also { reconProgress[saved.id] = it }
            val before = progress.stage

            reconReach(saved, progress, objective)?.let { progress.reach = it }

            val operation = operations.committedTo(saved.id)
            // Without a committed operation the squad is never released.
            progress.released = operation?.id?.let(intelReleased::contains) ?: false

            // Distance to the objective is horizontal only; height is ignored.
            val stage = progress.update(
                Math.hypot(centre.x - objective.x, centre.z - objective.z),
                now,
                centre,
                reconSees(saved, progress, objective, centre, now),
                recon.sawEnemy(saved),
            )
            // Only a change of stage is acted on, so the report below is filed once per entry into
            // REPORTED.
            if (stage != before) {
                DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=stage from={} to={}", saved.id, before, stage)
                if (stage == ReconStage.REPORTED) {
                    recon.report(saved)
                    progress.holdsPost = true
                    progress.reported(now)
                    progress.fallBack = ReconProgress.along(objective, centre, 64.0)
                    val enemies = reportIntel(saved, objective, now)
                    progress.noteReport(enemies.size, progress.record(enemies))
                }
            }
            // Report new sightings from the post, or move closer when nothing is seen.
            progress.tally(enemiesAt(saved, objective, now), now)?.let { (fresh, total) ->
                if (total == 0 && progress.closer()) {
                    DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=closer post={}", saved.id, progress.postDistance)
                    SquadReports.movingCloser(level.server, saved, progress.postDistance.toInt())
                } else {
                    DebugFlags.log(
                        LogGroup.ORDER,
                        "[recon] squad={} event=post_update new={} total={}",
                        saved.id, fresh, total,
                    )
                    SquadReports.postUpdate(level.server, saved, fresh, total)
                    progress.noteReport(total, fresh)
                }
            }
            reconnoitring.add(saved.id)
            // Every stage after STAGING counts as stalking.
            if (stage == ReconStage.STAGING) stalking.remove(saved.id) else stalking.add(saved.id)
            return stage to progress.point(objective, centre)
        }

        /**
         * Measures the recon reach from the light and weather at the objective and the
         * squad's lowest rank. Done once, while the squad is still staging.
         */
        private fun reconReach(saved: Squad, progress: ReconProgress, objective: Point3): ReconReach? {
            // Returning null keeps the reach already stored; once set it is never measured again,
            // even if light or weather change.
            if (progress.reach != null || progress.stage != ReconStage.STAGING) return null
            // Light and weather are read one block above the objective point.
            val objectiveBlock = BlockPos.containing(objective.x, objective.y + 1.0, objective.z)
            // With the chunk unloaded, reach stays null and the measurement is tried again on the
            // next call while still staging.
            if (!level.hasChunkAt(objectiveBlock)) return null
            // The lowest rank by ordinal sets the reach; if no member is a loaded NpcEntity,
            // nothing is measured yet.
            val rank = saved.members
                .mapNotNull { (level.getEntity(it) as? NpcEntity)?.npcRank }
                .minByOrNull { it.ordinal }
                ?: return null
            val light = level.getMaxLocalRawBrightness(objectiveBlock)
            val reach = ReconReach.of(light, Noticing.weatherAt(level, objectiveBlock), rank)
            DebugFlags.log(
                LogGroup.ORDER,
                "[recon] squad={} event=reach light={} rank={} start={} floor={} step={}",
                saved.id, light, rank, reach.start, reach.floor, reach.step,
            )
            return reach
        }

        /**
         * The median position of the members that are not stranded, or the snapshot's
         * centre when none or all of them are.
         */
        private fun reconCentre(view: TacticalSnapshot): net.minecraft.world.phys.Vec3 {
            val pulling = view.members.filterNot { it.stranded }
            // Stranded members are dropped from the median; if none or all are stranded, the
            // snapshot's own centre is used.
            return if (pulling.isNotEmpty() && pulling.size != view.members.size) {
                TacticalSnapshotCollector.medianCenter(pulling.map { it.position })
            } else {
                view.center
            }
        }

        /**
         * Whether the squad can see its own objective from its post. Outside the stalk
         * stage this is always true.
         */
        private fun reconSees(
            saved: Squad,
            progress: ReconProgress,
            objective: Point3,
            centre: Point3,
            now: Long,
        ): Boolean {
            if (progress.stage != ReconStage.STALK) return true
            val men = saved.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            // A new spot is searched only when the post ring differs from the one last searched.
            if (progress.spotRing != progress.postDistance) {
                val spot = ReconPostSearch.find(
                    level, objective, centre,
                    progress.minPostDistance..progress.postDistance,
                    men.firstOrNull(),
                )
                progress.searched(spot, now)
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] squad={} event=post_search ring={} from={} objective={} spot={}",
                    saved.id, progress.postDistance, centre, objective, spot,
                )
            }
            // With no spot found, or the squad still outside the post ring, the objective counts
            // as unseen.
            if (progress.spot == null || Math.hypot(centre.x - objective.x, centre.z - objective.z) > progress.postDistance) {
                return false
            }
            // One member with a line of sight from the eyes is enough.
            return men.any { ReconPostSearch.sees(level, it.eyePosition, objective) }
        }

        /** Counts the enemies at the objective, files the intel report and returns them. */
        private fun reportIntel(saved: Squad, objective: Point3, now: Long): Set<UUID> {
            val enemies = enemiesAt(saved, objective, now)
            DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=report enemies={}", saved.id, enemies.size)
            SquadReports.intel(level.server, saved, enemies.size)
            return enemies
        }

        /**
         * Marks the operation as assaulting once a squad waiting with recon comes under
         * fire or has enemies within 48 blocks.
         */
        private fun noteAssault(saved: Squad, incoming: Boolean, centre: Vec3, enemies: List<Vec3>) {
            // Only attacking infantry waiting alongside recon can trigger the assault.
            if (intelWaits[saved.id] != IntelWait.WITH_RECON || !attackingInfantry(saved)) return
            val operation = operations.committedTo(saved.id) ?: return
            // Engagement range is horizontal: an enemy 30 blocks across and 40 below is within 48.
            val engaged = incoming || enemies.any { Math.hypot(it.x - centre.x, it.z - centre.z) <= 48.0 }
            if (!engaged) return
            // add is true only the first time, so each operation logs its assault once.
            if (assaulting.add(operation.id)) {
                DebugFlags.log(
                    LogGroup.ORDER,
                    "[recon] operation={} event=assault squad={} incoming={}",
                    operation.id, saved.id, incoming,
                )
            }
        }

        /** The squad's current intel wait, or [IntelWait.NONE]. */
        fun intelWait(squad: UUID): IntelWait = intelWaits[squad] ?: IntelWait.NONE

        private fun awaitingIntel(saved: Squad, now: Long): Boolean {
            val manager = SquadManager.get(level)
            val operation = operations.committedTo(saved.id)
            val committed = operation?.members?.keys ?: emptySet()
            // Only committed recon squads still attacking and with members keep the others
            // waiting.
            val recon = committed.mapNotNull { manager.get(it) }
                .filter { manager.isReconSquad(it) && it.order == SquadOrder.ATTACK && it.members.isNotEmpty() }
            val moves = attackingInfantry(saved) ||
                (saved.order == SquadOrder.ATTACK && manager.isDroneSquad(saved))
            if (operation != null && recon.isNotEmpty() && moves) {
                val waiting = operationWaits(operation, now)
                // The awaiting-intel report goes out once per operation, not once per squad.
                if (waiting && intelAnnounced.add(operation.id)) {
                    SquadReports.awaitingIntel(level.server, saved)
                }
                // WITH_RECON means recon is present but the operation no longer holds this squad.
                intelWaits[saved.id] = if (waiting) IntelWait.WAITING else IntelWait.WITH_RECON
                return waiting
            }
            // Without an operation, live recon, or a moving squad, any earlier wait is dropped.
            intelWaits.remove(saved.id)
            return false
        }
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionReport
import com.ixrenex.squad.ai.tactics.BoundTurn
import com.ixrenex.squad.ai.tactics.CallOff
import com.ixrenex.squad.ai.tactics.ManoeuvreAssessment
import com.ixrenex.squad.ai.tactics.OperationStanding
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * **The NPC bridge.** Runs squad tactics for the NPCs of one level.
 */
object NativeTactics {

    /** Tactical state kept for a single [ServerLevel]. */
    class World(val level: ServerLevel) {

        /** Last order stamp each squad's ride was planned for. */
        private val journeys: HashMap<UUID, Int> = HashMap()

        /**
         * One side of a manoeuvre around [objective]: how far the walk round is from [stands],
         * and how high the ground stands relative to the objective (null where there is no surface).
         */
        private fun side(
            head: Double,
            stands: Double,
            radius: Double,
            objective: Point3,
            offset: Double,
        ): ManoeuvreAssessment.Side {
            // The offset turns the side away from the heading, so each side is assessed at head +
            // offset.
            val bearing = head + offset
            // Math.IEEEremainder folds the turn into [-π, π], so abs gives the shorter way round.
            // The arc is taken at radius + 12. For example, a 3π/2 gap folds to π/2, and with
            // radius 20 the walk is π/2 × 32 ≈ 50.3.
            val walk = abs(Math.IEEEremainder(bearing - stands, 2 * PI)) * (radius + 12.0)
            val x = objective.x + cos(bearing) * radius
            // Bearing 0 points along +x and π/2 along +z, measured from the objective's centre.
            val z = objective.z + sin(bearing) * radius
            // The height is given relative to the objective, so 0 means level with it.
            return ManoeuvreAssessment.Side(walk, surface(x, z)?.let { it - objective.y })
        }

        private fun membersOf(snapshot: TacticalSnapshot) = snapshot.members.asSequence()

        /** True when the squad is gone or its order stamp no longer matches the recorded one. */
        private fun orderChanged(manager: SquadManager, entry: Map.Entry<UUID, Int>): Boolean {
            val (id, stamp) = entry
            // A removed squad yields null, which never equals a stamp, so it also counts as
            // changed.
            return manager.get(id)?.orderStamp != stamp
        }

        /** True when the ride was planned for a journey stamp other than the current one. */
        private fun rideOutdated(entry: Map.Entry<UUID, SquadRide>): Boolean {
            val (id, ride) = entry
            // A squad with no recorded journey yields null here, so its ride always counts as
            // outdated.
            return journeys[id] != ride.stamp
        }

        /**
         * The stamp in the label tells apart successive orders of the same squad.
         */
        private fun squadLabel(squad: Squad): CharSequence = "${squad.id}:${squad.orderStamp}"

        private fun agentGone(desiredAgents: HashSet<AgentId>, agent: AgentId): Boolean =
            agent !in desiredAgents

        private fun npcGone(desiredAgents: HashSet<AgentId>, id: UUID): Boolean =
            AgentId(AgentLevel.NPC, id) !in desiredAgents

        private fun npcWanted(desiredAgents: HashSet<AgentId>, id: UUID): Boolean =
            AgentId(AgentLevel.NPC, id) in desiredAgents

        /** Drops an armour duty no longer wanted, giving its firing spot back. */
        private fun releaseArmourIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, ArmourState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                // The spot is freed only when the duty is dropped; a kept duty keeps its
                // reservation.
                FiringSpots.release(id, state.reservation)
            }
            return gone
        }

        /** Drops a cover hold no longer wanted, letting the NPC leave its dug-in activity. */
        private fun releaseCoverIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, CoverState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                (level.getEntity(id) as? NpcEntity)?.release(NpcActivity.DUG_IN, state)
            }
            return gone
        }

        private fun disposeEngageIfGone(desiredAgents: HashSet<AgentId>, entry: Map.Entry<UUID, EngageState>): Boolean {
            val (id, state) = entry
            val gone = AgentId(AgentLevel.NPC, id) !in desiredAgents
            if (gone) {
                // Disposed only when dropped; a still-wanted engagement keeps its state.
                state.dispose()
            }
            return gone
        }

        private fun squadExists(id: UUID): Boolean = SquadManager.get(level).get(id) != null

        private fun squadGone(manager: SquadManager, id: UUID): Boolean = manager.get(id) == null

        /**
         * An engager is kept only while its time has not run out, it is not otherwise wanted,
         * and its NPC is still alive.
         */
        private fun engagerDone(now: Long, desired: Set<AgentId>, entry: Map.Entry<UUID, Engager>): Boolean {
            val (id, engager) = entry
            // Expiry is inclusive: an engager whose until equals now is still kept.
            if (engager.until >= now && AgentId(AgentLevel.NPC, id) !in desired) {
                // A missing entity, or one that is not an NpcEntity, counts as done.
                if ((level.getEntity(id) as? NpcEntity)?.isAlive == true) {
                    return false
                }
            }
            return true
        }

        private fun witnessed(witness: NpcEntity, target: LivingEntity): Boolean =
            target.isAlive && witness.isEnemy(target) && DetectionSightline.canSee(witness, target)

        private fun hostileTo(reference: NpcEntity, target: LivingEntity): Boolean =
            target.isAlive && reference.isEnemy(target)

        /**
         * A missing entity, or one that is not a LivingEntity, counts as dead.
         */
        private fun alive(id: UUID): Boolean = (level.getEntity(id) as? LivingEntity)?.isAlive ?: false

        /** Horizontal distance, ignoring height. */
        private fun flatDistance(a: Point3, b: Point3): Double = hypot(a.x - b.x, a.z - b.z)

        /** Whether a man standing at [post] sees the enemy; false where the post has no ground. */
        private fun hasSight(post: Point3, enemy: Point3): Boolean =
            groundAt(post)?.let { feet ->
                DetectionSightline.visible(
                    level,
                    feet.add(0.0, 1.6, 0.0), // eye height above the feet
                    Vec3(enemy.x, enemy.y + 1.0, enemy.z),
                    CollisionContext.empty(),
                )
            } ?: false

        /** Writes a planning event to the agent's group trace, or to the man's own trace for a lone NPC. */
        private fun trace(id: AgentId, event: String, detail: String) {
            val group = traceGroup(id)
            // A non-NPC agent outside any group is not traced at all.
            if (group != null) {
                DecisionTrace.group(group, level.gameTime, "${id.level} ${DecisionTrace.short(id.id)}", event, detail)
            } else if (id.level == AgentLevel.NPC) {
                DecisionTrace.man(id.id, level.gameTime, event, detail)
            }
        }

        private fun chainLink(entry: Map.Entry<String, ExecutionReport>): CharSequence {
            val (task, report) = entry
            // The reason is appended in parentheses only when present, giving "task:status" or
            // "task:status(reason)".
            return "$task:${report.status}${report.reason?.let { "($it)" } ?: ""}"
        }

        private data class AttackMeasure(val standing: OperationStanding, val callOff: CallOff? = null) {
            companion object {
                /**
                 * This is the default measure, with no call-off.
                 */
                val STEADY = AttackMeasure(OperationStanding.STEADY)
            }
        }

        /** Where a bound began: its turn, the game time it started, each man's leg count then, and the team. */
        private class BoundState(
            val turn: BoundTurn,
            val startedAt: Long,
            val legsAtStart: Map<UUID, Int>,
            val team: AgentId,
        )
    }
}

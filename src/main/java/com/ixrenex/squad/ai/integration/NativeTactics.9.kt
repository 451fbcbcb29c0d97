package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.TacticalFacts
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.tactics.TacticalJob
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.CoverMechanics
import com.ixrenex.squad.entity.ai.MandatoryRules
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.team.SquadTeams
import java.util.UUID
import net.minecraft.server.level.ServerLevel

object NativeTactics {

    internal class World(
        private val level: ServerLevel,
        private val actions: HashMap<UUID, NativePositionAction>,
        private val armour: HashMap<UUID, ArmourState>,
        private val cover: HashMap<UUID, CoverState>,
        private val crowding: HashMap<UUID, Pair<Long, Boolean>>,
        private val heldPosts: HashMap<UUID, HeldPost>,
        private val goals: HashMap<AgentId, PositionIntent>,
        private val failures: HashMap<UUID, LocalPositionFailure>,
        private val roofFailures: HashMap<UUID, Pair<Point3, Long>>,
        val legs: HashMap<UUID, Int>,
    ) {
        private fun recordFailure(
            failed: PositionIntent,
            original: PositionIntent,
            rejections: Map<String, Int>,
        ) {
            val failure = failures[failed.actor.id]
            // An earlier failure only carries over when it was for the same anchor; a new anchor
            // restarts attempts at 1.
            val previous = failure?.takeIf { it.anchor == original.anchor }
            if (failed.roofed) {
                // Roofed failures are kept apart and leave the attempt count untouched.
                roofFailures[failed.actor.id] = failed.anchor to level.gameTime
            } else if (failed.spread && previous != null) {
                // A spread retry on the same anchor only marks the spread as tried.
                failures[failed.actor.id] = previous.copy(failedAt = level.gameTime, spreadTried = true)
            } else {
                // Attempts grow by one per failure on the same anchor, so 2 becomes 3; the
                // rejections are copied into a new map.
                failures[failed.actor.id] = LocalPositionFailure(
                    original.anchor, level.gameTime, (previous?.attempts ?: 0) + 1,
                    rejections.toMap(), previous?.spreadTried ?: false,
                )
            }
        }

        private fun coverOf(npc: NpcEntity): CoverState = cover.getOrPut(npc.uuid) { CoverState() }

        /** Takes the actor's pending action, keeping its overwatch post, and resolves its body. */
        private fun coverActor(actor: AgentId): NpcEntity {
            actions.remove(actor.id)?.overwatchPost?.let { heldPosts[actor.id] = it }
            // Throws when the entity is missing or is not an NpcEntity.
            return requireNotNull(level.getEntity(actor.id) as? NpcEntity)
        }

        private fun coverFacts(facts: FactSnapshot, npc: NpcEntity?, now: Long): FactSnapshot {
            if (npc == null) {
                // Without a body the NPC reads as not under fire, not dug in and not crowded.
                return facts.observe(TacticalFacts.UNDER_FIRE, false).observe(TacticalFacts.DIGS, 0)
                    .observe(TacticalFacts.CROWDED, false)
            }
            val underFire = npc.isSuppressed
            // A fire sector exists only while suppressed with a known threat position.
            val sector = npc.threatPos?.takeIf { underFire }?.let { coverOf(npc).fireSector(it) }
            val state = cover[npc.uuid]
            val digs = state?.digs ?: 0
            var result = facts
                .observe(TacticalFacts.UNDER_FIRE, underFire)
                .observe(TacticalFacts.DIGS, digs)
                .observe(TacticalFacts.COVER_CYCLES, state?.cycles ?: 0)
                .observe(TacticalFacts.SHELTERED, state?.sheltered(npc, sector) ?: false)
                .observe(TacticalFacts.CROWDED, crowded(npc, now))
            if (sector != null) result = result.observe(TacticalFacts.FIRE_SECTOR, sector)
            roofFor(npc, sector, digs, now)?.let { result = result.observe(TacticalFacts.ROOF, it) }
            state?.failure?.let {
                // The cover failure stays visible for 200 ticks after it happened.
                result = result.observe(TacticalFacts.COVER_FAILURE, it, it.failedAt, expiresAt = it.failedAt + 200)
            }
            // && binds tighter than ||, so this runs when a cover failure is recorded while under
            // fire, or whenever the NPC has dug in at all.
            if (state?.failure != null && underFire || digs != 0) {
                val level = npc.level() as ServerLevel
                result = result
                    .observe(TacticalFacts.ENGAGED, engaged(npc, now))
                    .observe(
                        TacticalFacts.DIG_POSSIBLE,
                        CoverMechanics.canDigIn(npc, level, npc.blockPosition()),
                    )
                if (digs > 0) {
                    result = result
                        .observe(TacticalFacts.HIT_IN_HOLE, npc.health < state!!.healthAtDig)
                        .observe(TacticalFacts.HEALED, npc.health >= npc.maxHealth * 0.25f)
                }
            }
            return result
        }

        /** Cached for ten ticks; while already crowded the reach grows by half a block. */
        private fun crowded(npc: NpcEntity, now: Long): Boolean {
            // A result younger than ten ticks is reused; at tick 15 after a check at tick 10 the
            // cached flag is returned.
            crowding[npc.uuid]?.let { older -> if (now - older.first < 10) return older.second }
            val previous = crowding[npc.uuid]?.second ?: false
            // While already crowded the reach grows by half a block, so a neighbour hovering at
            // the edge does not toggle the flag each check; a spacing of 2.0 becomes 2.5.
            val spacing = spacing(npc) + if (previous) 0.5 else 0.0
            // Medics and mounted NPCs never count as crowded.
            val crowded = npc.npcClass != NpcClass.MEDIC && npc.vehicle == null && npc.level().let { level ->
                val origin = npc.position()
                // Squared so it can be compared with distanceToSqr; a reach of 2.5 gives 6.25.
                val maximum = spacing * spacing
                NpcRegistry.all(level as ServerLevel).any {
                    it !== npc && it.position().distanceToSqr(origin) <= maximum && spacedFrom(npc, it)
                }
            }
            crowding[npc.uuid] = now to crowded
            return crowded
        }

        fun spacing(npc: NpcEntity): Double {
            val origin = npc.y
            // The overwatch anchor height only applies while the assignment is an overwatch job.
            val slot = actions[npc.uuid]?.assignment?.takeIf { it.job == TacticalJob.OVERWATCH }?.anchor?.y
            return FiringSpots.spacing(origin, slot)
        }

        private fun spacedFrom(npc: NpcEntity, other: NpcEntity): Boolean =
            other.isAlive && other.vehicle == null && other.npcClass != NpcClass.MEDIC &&
                other.squadId != null && !SquadTeams.isHostile(npc, other)

        private fun engaged(npc: NpcEntity, now: Long): Boolean {
            // A living target is required; while fire is incoming it must also be visible within
            // 128 blocks.
            return npc.target?.takeIf { it.isAlive }?.let { if (npc.incomingFire.pending(now)) DetectionSightline.canSeeWithin(npc, it, 128.0) else true } == true
        }

        private fun armourFacts(facts: FactSnapshot, npc: NpcEntity?): FactSnapshot {
            if (npc == null || !planned(npc)) return facts
            val state = armour.getOrPut(npc.uuid) { ArmourState() }
            val snapshot = npc.squadId?.let(::combatView)
            return state.observe(facts, npc, snapshot)
        }

        private fun npcFacts(empty: FactSnapshot): FactSnapshot {
            val id = empty.owner
            val now = empty.now
            val npc = level.getEntity(id.id) as? NpcEntity
            val action = actions[id.id]
            val movable = npc?.let(NativeTactics::movable) == true
            // Suspension is only looked up for an NPC that cannot move.
            val suspension = npc?.takeIf { !movable }?.let(MandatoryRules::suspending)
            traceRule(id.id, suspension, now)
            var result = empty
                .observe(TacticalFacts.MOVABLE, movable)
                .observe(TacticalFacts.COVER, goals[id]?.let(::covering) ?: false, expiresAt = now + 11)
                .observe(TacticalFacts.ARRIVED, action?.reached() ?: false)
                .observe(TacticalFacts.AT_POST, action?.atPost() ?: false)
                .observe(TacticalFacts.LEGS_DONE, legs[id.id] ?: 0)
                .observe(TacticalFacts.SUPPORT_FIRING, supportFiring(id, now), expiresAt = now + 11)
            failures[id.id]?.let {
                result = result.observe(TacticalFacts.POST_FAILURE, it, it.failedAt, expiresAt = it.failedAt + 200)
            }
            roofFailures[id.id]?.let { (roof, at) ->
                result = result.observe(TacticalFacts.ROOF_FAILURE, roof, at, expiresAt = at + 200)
            }
            // Each stage builds on the facts produced by the one before it.
            result = coverFacts(result, npc, now)
            result = armourFacts(result, npc)
            // Man facts are added only when the entity resolved.
            return npc?.let { manFacts(result, id, it, now) } ?: result
        }
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.FireSlotSight
import com.ixrenex.squad.ai.tactics.FrontProposal
import com.ixrenex.squad.ai.tactics.LocalPositionFailure
import com.ixrenex.squad.ai.tactics.MemberDuties
import com.ixrenex.squad.ai.tactics.SquadAlarms
import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.DeathSites
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.FrontHeights
import com.ixrenex.squad.combat.tactics.TacticalMember
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.util.Terrain
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object NativeTactics {

    /** Per-level tactical memory: fire-slot sights, front rises, refused rises, squad alarms and position failures. */
    private class World(
        private val level: ServerLevel,
        private val slotSights: HashMap<UUID, SlotSight>,
        private val frontRises: HashMap<UUID, Pair<Long, Point3?>>,
        private val refusedRises: HashMap<UUID, MutableList<Vec3>>,
        private val alarms: HashMap<UUID, SquadAlarms>,
        private val failures: HashMap<UUID, LocalPositionFailure>,
    ) {

        /**
         * Moves the member's slot to a post with sight on the defenders. The choice is cached
         * per member and reused while it still answers the current slot; rear guards and
         * proposals without defenders are returned unchanged.
         */
        private fun withSight(
            operation: UUID,
            id: UUID,
            proposal: FrontProposal,
            defenders: List<Point3>,
            role: NpcClass,
        ): FrontProposal {
            if (proposal.duty == CombatDuty.REAR_GUARD || defenders.isEmpty()) return proposal
            val now = level.gameTime
            val cached = slotSights[id]
            // A post counts as sighted when a block-collider ray to the enemy, ignoring fluids,
            // hits nothing; the chosen post then keeps its x and z but takes the ground height, or
            // stays as it is when no ground is found.
            val sight =
                if (cached != null && cached.answers(proposal.anchor, now)) cached.sighted
                else
                    FireSlotSight
                        .choose(proposal.anchor, defenders, CombatPositionSafety.clearance(role)) { post, enemy ->
                            level.clip(
                                ClipContext(
                                    post.native_(), enemy.native_(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null as Entity?,
                                ),
                            ).type == HitResult.Type.MISS
                        }
                        ?.let { it.copy(post = groundAt(it.post)?.let { y -> Point3(it.post.x, y.y, it.post.z) } ?: it.post) }
                        .also {
                            // A null result is cached as well, so a slot with no sight is not
                            // searched again while the cache still answers it.
                            slotSights[id] = SlotSight(proposal.anchor, it, now)
                            // A slot without sight is logged once per recomputation.
                            if (it == null && DebugFlags.on(LogGroup.ORDER)) {
                                // The nearest defender is found by horizontal distance and only
                                // feeds the log line.
                                val fallback = defenders.minByOrNull {
                                    java.lang.Math.hypot(it.x - proposal.anchor.x, it.z - proposal.anchor.z)
                                }
                                DebugFlags.log(
                                    LogGroup.ORDER,
                                    "[htn] operation={} event=slot_no_sight member={} slot={} ground={} clearance={} nearestDefender={}",
                                    operation, id, proposal.anchor, groundAt(proposal.anchor),
                                    CombatPositionSafety.clearance(role), fallback,
                                )
                            }
                        }
            return if (sight == null) proposal else proposal.copy(anchor = sight.post)
        }

        /** The standing ground in the point's column, found from the surface heightmap. */
        private fun groundAt(point: Point3): Vec3? {
                // Leaves are left out of the heightmap, so a tree canopy does not become the start
                // height for the feet search.
                val surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(point.x), Mth.floor(point.z))
                return Terrain.feetAt(level, Vec3(point.x, surface.toDouble(), point.z))
        }

        /**
         * The rise the fighting front should hold, or null.
         *
         * A chosen rise is kept for 100 ticks. A rise that a height man failed to reach is
         * refused (the last 8 refusals are remembered) and left out of later choices.
         */
        private fun frontRise(
            operation: UUID,
            fighting: Boolean,
            heightMen: List<TacticalMember>,
            proposals: Map<UUID, FrontProposal>,
            now: Long,
        ): Point3? {
            val posts = heightMen.mapNotNull { proposals[it.id]?.anchor }
            if (!fighting || posts.isEmpty()) return null
            val held = frontRises[operation]?.second
            val refused = refusedRises.getOrPut(operation) { ArrayList() }
            // The refusal check runs before the 100-tick reuse below, so a rise that a height man
            // failed to reach is dropped even while it is still fresh.
            if (held != null && heightMen.any { failures[it.id]?.anchor == held }) {
                refused.add(held.native_())
                // Only the 8 newest refusals are kept, and the oldest goes first.
                if (refused.size > 8) refused.removeAt(0)
                frontRises.remove(operation)
                DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=front_rise_refused rise={}", operation, held)
            }
            val held2 = frontRises[operation]
            // Fewer than 100 ticks since the choice reuses it, even when the stored rise is null.
            held2?.takeIf { now - it.first < 100L }?.let { return it.second }
            // The front is the mean of the height men's posts; posts at x 0 and x 10 give x 5.
            val front = Vec3(posts.map { it.x }.average(), posts.map { it.y }.average(), posts.map { it.z }.average())
            val point = FrontHeights.rise(level, front, refused)?.point()
            // Logged only when the rise differs from the one held before.
            if (point != held) {
                DebugFlags.log(LogGroup.ORDER, "[htn] operation={} event=front_rise front={} rise={}", operation, front, point)
            }
            // A null result is stored too, so a search that finds no rise is not repeated for 100
            // ticks.
            frontRises[operation] = now to point
            return point
        }

        /**
         * The alarm spot these squads should go check, or null.
         *
         * Busy squads forget their alarms. A spot that a scout already covers (within 10 blocks,
         * or a death site it can confirm when no board walks there) is marked checked on every
         * board, and the next pending spot is returned instead.
         */
        private fun alarmToCheck(
            squads: List<Squad>,
            scouts: Set<UUID>,
            busy: Boolean,
            anchor: () -> Point3,
            now: Long,
        ): Point3? {
            val boards = squads.mapNotNull { alarms[it.id] }
            if (busy) boards.forEach { it.forget() }
            if (busy || boards.isEmpty()) return null
            // Alarms are only checked while every squad is on a scouting order.
            if (squads.any { it.order.tactical() !in MemberDuties.SCOUTING_ORDERS }) return null
            // The anchor is only computed once the guards above have passed.
            val from = anchor()
            fun pending(): Point3? = boards.firstNotNullOfOrNull { it.pending(now, from, 64.0) }
            var spot = pending() ?: return null
            val alarm = spot
            // Scouts whose ids do not resolve to an NpcEntity in this level are skipped.
            val checked = scouts.mapNotNull { id -> level.getEntity(id) as? NpcEntity }.firstOrNull { npc ->
                val here = npc.position().point()
                when {
                    // A squared distance of 100 means within 10 blocks horizontally.
                    here.horizontalDistanceSquared(alarm) <= 100.0 -> true
                    // A death site is confirmed from afar only when no board walks to the spot.
                    boards.none { it.walkTo(alarm) } -> DeathSites.canConfirm(npc, alarm.native_())
                    else -> false
                }
            } ?: return spot
            // Every board marks the spot, so no other squad sends someone to it.
            boards.forEach { it.checked(alarm, now) }
            DebugFlags.log(
                LogGroup.HEARING,
                "[htn] squad={} event=alarm_checked spot={} by={}",
                squads.first().id, alarm, checked.uuid,
            )
            // Pending spots are asked for again after marking; null when none is left.
            spot = pending() ?: return null
            return spot
        }
    }
}

/*
 * Builds a tactical snapshot of a squad on each collect call. Members' visible enemy targets are
 * checked and passed to NativeTactics, then old contacts are pruned from squad.tactics and members
 * are summarised. The highest-priority fresh contact decides where terrain is assessed.
 * squad.tactics carries state between calls: the contact map and peakStrength, which never drops.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.SidearmKit
import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.WeaponReach
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.RouteManager
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Reads the members, contacts and terrain of a squad into a [TacticalSnapshot]. Records freshly seen
 * contacts, prunes stale ones and tracks the squad's peak strength along the way.
 */
internal object TacticalSnapshotCollector {
    /** Distance within which a visible target counts as close contact. */
    internal const val CLOSE_CONTACT_RANGE = 64.0

    /**
     * A contact last seen more than this many ticks ago is removed from squad memory.
     */
    private const val CONTACT_MEMORY_TICKS = 200
    /**
     * Only contacts seen fewer than this many ticks ago count as fresh enough to steer the terrain
     * check.
     */
    private const val VISIBLE_CONTACT_TICKS = 40
    /**
     * Window used both for the firing readiness of a member and to rule out a blocked shot.
     */
    private const val RECENT_FIRE_TICKS = 40
    /**
     * A member's sight must stay blocked at least this many ticks before it counts towards a
     * stall.
     */
    private const val BLOCKED_SIGHT_TICKS = 80

    /**
     * npcs must not be empty, because medianCenter indexes into the sorted coordinate lists.
     */
    fun collect(
        squad: Squad,
        level: ServerLevel,
        npcs: List<NpcEntity>,
        reference: NpcEntity,
    ): TacticalSnapshot {
        val state = squad.tactics
        val now = level.gameTime
        val center = medianCenter(npcs.map(NpcEntity::position))

        val visibleTargetIds = observeTargets(npcs)
        // The age test is strict, so a contact seen exactly 200 ticks ago survives and one seen
        // 201 ticks ago is dropped.
        state.contacts.entries.removeIf { (now - it.value.seenAt) > CONTACT_MEMORY_TICKS }

        val members = npcs.map { describeMember(it, visibleTargetIds) }
        // Keeps the largest member count ever seen. A squad that had 6 members and now has 4 still
        // reports 6.
        state.peakStrength = maxOf(state.peakStrength, members.size)
        // If contacts share the top priority, maxByOrNull keeps the first one it meets in map
        // order.
        val freshContact = state.contacts.values
            .filter { (now - it.seenAt) < VISIBLE_CONTACT_TICKS }
            .maxByOrNull { it.priority }

        // With no fresh contact, the squad's home is assessed as the destination and threat is
        // null.
        val terrain = TacticalTerrain.assess(
            level,
            npcs,
            destination = freshContact?.position ?: reference.homeCenter(),
            threat = freshContact?.position,
        )
        // Pushers are members with a target that are not medics, not busy with a role and not
        // resupplying. Stalled compares how many of them have a blocked shot against how many
        // there are.
        val pushers = npcs.filter {
            it.target != null &&
                it.npcClass != NpcClass.MEDIC &&
                !it.busyWithRole() &&
                !it.holds(NpcActivity.RESUPPLY)
        }
        // hasPatrolRoute is true only when a route id is set, the route exists and it has at least
        // one point.
        return TacticalSnapshot(
            now = now,
            order = squad.order,
            orderStamp = squad.orderStamp,
            center = center,
            home = reference.homeCenter(),
            members = members,
            contacts = state.contacts.values.toList(),
            incoming = npcs.mapNotNull { it.incomingFire.recentPoint(now) },
            grenade = npcs.any { it.holds(NpcActivity.EVADE) || GrenadeHazard.threatens(level, it.position()) },
            narrow = terrain.narrow,
            open = terrain.open,
            stalled = TacticalRules.stalled(
                blocked = pushers.count(::hasBlockedShot),
                engaged = pushers.size,
            ),
            peakStrength = state.peakStrength,
            hasPatrolRoute = squad.routeId?.let { RouteManager.get(level)[it] }?.points?.isNotEmpty() == true,
            closeContact = npcs.any { closeContact(it, visibleTargetIds) },
        )
    }

    /**
     * Turns each member's current valid enemy into shared contact memory and returns the ids of the
     * targets that were actually seen.
     */
    private fun observeTargets(members: List<NpcEntity>): Set<UUID> {
        val visible = HashSet<UUID>()
        for (npc in members) {
            val target = npc.target ?: continue
            // A target seen by one member is skipped for the rest, so NativeTactics.observe runs
            // at most once per target per call. A target one member cannot see can still be
            // checked by the next member.
            if (!target.isAlive || !npc.isEnemy(target) || target.uuid in visible) continue
            if (DetectionSightline.canSee(npc, target)) {
                visible.add(target.uuid)
                NativeTactics.observe(npc, target)
            }
        }
        return visible
    }

    private fun describeMember(npc: NpcEntity, visibleTargetIds: Set<UUID>): TacticalMember {
        val target = npc.target
        val heldGun = Ports.guns.inHand(npc)
        // Armed means a held gun with ammo or a loaded anti-armour kit, and the member is not
        // occupied by a role, resupply, healing or evading.
        val armed = (heldGun?.hasAmmo() == true || AntiArmourKit.loaded(npc)) &&
            !npc.busyWithRole() && !npc.holdsAny(NpcActivity.RESUPPLY, NpcActivity.HEAL, NpcActivity.EVADE)
        // canFire adds more checks on top of armed: not in cover, either ready to cover or fired
        // recently, and a visible target within weapon reach. Both the detection sightline and the
        // firing sightline must also pass.
        val readyToFire = armed &&
            !npc.holdsAny(NpcActivity.COVER, NpcActivity.EVADE) &&
            (npc.readyToCover || npc.firedRecently(RECENT_FIRE_TICKS)) &&
            target != null &&
            target.uuid in visibleTargetIds &&
            WeaponReach.inRange(npc, npc.eyePosition, target.eyePosition) &&
            DetectionSightline.canSee(npc, target) &&
            hasFiringSight(npc, target)
        return TacticalMember(
            id = npc.uuid,
            position = npc.position(),
            role = npc.npcClass,
            health = (npc.health / npc.maxHealth).toDouble(),
            ready = armed,
            canFire = readyToFire,
            underFire = npc.isSuppressed,
            hasAntiArmour = AntiArmourKit.loaded(npc),
            firingAt = if (npc.readyToCover && target != null && target.uuid in visibleTargetIds) {
                // Only a ready-to-cover member with a visible target reports the target's live
                // position. Every other member falls back to its last fire point.
                target.position()
            } else {
                npc.lastFireAt
            },
            recentFire = npc.firedRecently(RECENT_FIRE_TICKS),
            recentFireAt = npc.lastFireAt,
            moving = !npc.navigation.isDone || npc.deltaMovement.horizontalDistanceSqr() > 0.0025,
            grounded = npc.onGround() || VersionCompat.isInLiquid(npc),
            primaryAmmo = SidearmKit.hasPrimaryAmmo(npc),
            sidearmOnly = npc.usingSidearm,
            stranded = npc.stranded,
        )
    }

    /** True when the member has a loaded gun and its visible target is close and within weapon reach. */
    private fun closeContact(npc: NpcEntity, visibleTargetIds: Set<UUID>): Boolean {
        val target = npc.target ?: return false
        return target.uuid in visibleTargetIds &&
            Ports.guns.inHand(npc)?.hasAmmo() == true &&
            npc.distanceToSqr(target) <= CLOSE_CONTACT_RANGE * CLOSE_CONTACT_RANGE &&
            WeaponReach.inRange(npc, npc.eyePosition, target.eyePosition)
    }

    /** True when the member has not fired recently and its sight has been blocked for a while. */
    private fun hasBlockedShot(npc: NpcEntity): Boolean {
        // A member that fired within the last 40 ticks never counts as blocked, even while its
        // sight is obstructed.
        if (npc.firedRecently(RECENT_FIRE_TICKS)) return false
        val blockedSince = npc.blockedSightSince ?: return false
        // Example: sight blocked since tick 100 and tickCount now 180 gives 80, which meets the
        // threshold.
        return npc.tickCount - blockedSince >= BLOCKED_SIGHT_TICKS
    }

    /** Uses the entity's sensing up to 128 blocks and a block sightline trace beyond that. */
    private fun hasFiringSight(npc: NpcEntity, target: LivingEntity): Boolean {
        // 16384 is 128 squared, the distance cut-off between entity sensing and a block trace.
        if (npc.distanceToSqr(target) <= 16384.0) {
            return npc.sensing.hasLineOfSight(target)
        }
        val level = npc.level() as ServerLevel
        return !Sightline.blocked(level, npc.eyePosition, target.eyePosition, npc)
    }

    /** Coordinate-wise median of the given points. */
    internal fun medianCenter(points: List<Vec3>): Vec3 {
        // For an even count this picks the upper middle value. With 4 points it takes index 2 of
        // each sorted axis, and each axis is sorted on its own.
        val middle = points.size / 2
        return Vec3(
            points.map { it.x }.sorted()[middle],
            points.map { it.y }.sorted()[middle],
            points.map { it.z }.sorted()[middle],
        )
    }
}

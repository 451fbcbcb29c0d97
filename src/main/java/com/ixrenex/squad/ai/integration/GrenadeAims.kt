/*
 * Picks a grenade aim on each call in a fixed order: a grenadier's throw at his target, then a
 * noticed bunch, then a flush at a target out of sight, then the source of suppressing fire. The
 * first that landed accepts wins. landed asks the grenade port for a landing near the point, then
 * checks the blast area for friends. The chosen aim is kept in the Hand for AIM_TICKS, and the
 * bunch search keeps its own timer and noticing memory there.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.GrenadeReason
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.GrenadeThrower
import com.ixrenex.squad.combat.Vision
import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * When and where a man throws a hand grenade: a grenadier's shot at his target, a bunch of
 * enemies he has noticed close together, a target gone out of sight, or the spot the fire comes
 * from while he is pinned. Only a throw that comes down near its point and catches no friend in
 * its blast is aimed.
 */
internal class GrenadeAims(private val level: ServerLevel) {

    fun aim(npc: NpcEntity, hand: Hand, now: Long): Aim? {
        // Nothing is aimed before his grenade-ready tick.
        if (npc.tickCount < npc.grenadeReadyTick) return null
        // A fresh aim is kept rather than worked out again every tick.
        hand.aim?.takeIf { now - it.tick < AIM_TICKS }?.let { return it }
        val target = npc.target?.takeIf { it.isAlive && SquadTeams.isHostile(npc, it) }
        // Aimed at the middle of the target's body, with the target's motion passed to the landing
        // port.
        if (target != null && npc.npcClass == NpcClass.GRENADIER) {
            return landed(npc, target.boundingBox.center, target.deltaMovement, GrenadeKind.OFFENSIVE, GrenadeReason.GRENADIER, now)
        }
        bunch(npc, hand, target, now)?.let { return it }
        // If the lob finds no landing, the choice falls through to suppression.
        if (target != null && !DetectionSightline.canSee(npc, target)) {
            landed(npc, target.position(), Vec3.ZERO, GrenadeKind.OFFENSIVE, GrenadeReason.FLUSH, now, lobs = true)?.let { return it }
        }
        val fire = npc.incomingFire.point(now)?.takeIf { npc.isSuppressed } ?: return null
        return landed(npc, fire, Vec3.ZERO, GrenadeKind.DEFENSIVE, GrenadeReason.SUPPRESSION, now, lobs = true)
    }

    /**
     * At least [BUNCH] noticed enemies within [BUNCH_RADIUS] of the target, looked for every
     * [CLUSTER_SCAN_TICKS]; the throw goes to their middle.
     */
    private fun bunch(npc: NpcEntity, hand: Hand, target: LivingEntity?, now: Long): Aim? {
        // The next scan is set before searching, so an empty search also waits 20 ticks.
        if (target == null || npc.tickCount < hand.nextClusterScanTick) return null
        hand.nextClusterScanTick = npc.tickCount + CLUSTER_SCAN_TICKS
        val near = level.getEntitiesOfClass(LivingEntity::class.java, target.boundingBox.inflate(BUNCH_RADIUS)) {
            it.isAlive && SquadTeams.isHostile(npc, it) &&
                hand.noticing.noticed(npc, level, it, Vision.offAxis(npc.eyePosition, npc.yHeadRot, it.position()))
        }
        hand.noticing.endScan(now)
        // Two is enough, so the target and one more noticed enemy already make a bunch; the target
        // itself counts only if he is noticed too.
        if (near.size < BUNCH) return null
        val middle = Vec3(near.map { it.x }.average(), near.map { it.y }.average(), near.map { it.z }.average())
        return landed(npc, middle, Vec3.ZERO, GrenadeKind.OFFENSIVE, GrenadeReason.BUNCH, now)
    }

    private fun landed(
        npc: NpcEntity,
        point: Vec3,
        velocity: Vec3,
        kind: GrenadeKind,
        reason: GrenadeReason,
        now: Long,
        lobs: Boolean = false,
    ): Aim? {
        if (!GrenadeThrower.inRange(npc.position(), point)) return null
        // Only whether a landing within NEAR_TARGET exists matters; the landing itself is not
        // kept.
        Ports.grenades.landing(npc, level, point, velocity, kind, NEAR_TARGET, lobs) ?: return null
        // The thrower counts as a friend too, so a throw at his own feet is never aimed.
        val blast = Ports.grenades.blastRadius(kind)
        val friends = level.getEntitiesOfClass(LivingEntity::class.java, AABB(point, point).inflate(blast)) {
            it.isAlive && !SquadTeams.isHostile(npc, it) && it.position().distanceTo(point) <= blast
        }
        return if (friends.isEmpty()) Aim(point, kind, velocity, reason, now) else null
    }

    private companion object {
        /**
         * An aim made at tick 100 is reused through tick 109 and worked out again at 110.
         */
        const val AIM_TICKS = 10L
        const val CLUSTER_SCAN_TICKS = 20
        const val BUNCH = 2
        const val BUNCH_RADIUS = 4.0
        const val NEAR_TARGET = 2.5
    }
}

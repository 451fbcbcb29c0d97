/*
 * Judges a squad's fighting strength when an attack order starts, may turn the attack into a
 * resupply detour, and picks retreat points. update is the entry point: with no detour running it
 * counts members with count, asks CombatStrength how to start, and either records the attack or
 * switches the squad to MOVE towards a supply point, saving the old objective and focus in
 * ResupplyAttack. While that detour runs, update hands off to resumeOnceRefilled, which tracks
 * progress in the refills map and restores the ATTACK order once everyone is armed or progress
 * stalls. fallBack is independent of that state and picks a supply point or a rally spot away from
 * the threat.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.ai.tactics.CombatStrength
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.SidearmKit
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.ResupplyAttack
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadReports
import com.ixrenex.squad.util.Terrain

import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

object AttackStrength {
    /** How far a squad falls back when no supply point lies behind it. */
    const val DISTANCE: Double = 100.0

    /** Classes that don't count as infantry when measuring attack strength. */
    private val NON_INFANTRY = setOf(
        NpcClass.TANK_CREW,
        NpcClass.HELICOPTER_PILOT,
        NpcClass.HELICOPTER_GUNNER,
        NpcClass.MORTAR,
    )

    /** Ticks without progress after which a resupply detour gives up and the attack resumes. */
    const val STALL_TICKS: Long = 1200L

    /** How many blocks closer to the supply point count as progress. */
    private const val PROGRESS_BLOCKS: Double = 2.0

    fun infantry(npcClass: NpcClass): Boolean = npcClass.canonical !in NON_INFANTRY

    /**
     * closest is the nearest distance to the destination seen so far, able the highest armed count
     * seen, and lastProgress the game tick when either last improved or a member had a target.
     */
    private class Refill(var closest: Double, var able: Int, var lastProgress: Long)

    /** Resupply progress of each squad on a resupply detour, keyed by squad id. */
    private val refills = HashMap<UUID, Refill>()

    /**
     * Drops all detour tracking; a squad still on a detour gets a fresh record from
     * resumeOnceRefilled's getOrPut, which restarts its stall timer.
     */
    fun clearAll() =
        refills.clear()

    /**
     * Members that aren't loaded count as living and able; loaded ones only
     * count when they are living infantry with a gun.
     */
    fun count(squad: Squad, level: ServerLevel): CombatStrength.Count {
        var living = 0
        var able = 0
        for (id in squad.members) {
            val npc = level.getEntity(id) as? NpcEntity
            // Loaded members that are dead, non-infantry or hold no gun are left out entirely; an
            // unloaded member, with npc null, falls through and counts.
            if (npc != null && !fighter(npc)) continue
            living++
            if (npc != null && !SidearmKit.hasPrimaryAmmo(npc) && !npc.holds(NpcActivity.RESUPPLY)) continue
            able++
        }
        /**
         * full never falls below living, e.g. 6 original infantry with 8 living gives full 8.
         */
        val full = max(squad.originalComposition.count(::infantry), living)
        return CombatStrength.Count(full, living, able)
    }

    private fun fighter(npc: NpcEntity): Boolean =
        npc.isAlive && infantry(npc.npcClass) && Ports.guns.isGun(npc.primaryGun())

    /**
     * Judges an attack's strength once when it starts; returns true when the
     * squad's order was changed.
     */
    fun update(squad: Squad, level: ServerLevel, view: TacticalSnapshot): Boolean {
        if (squad.resupplyAttack != null) return resumeOnceRefilled(squad, level, view)
        refills.remove(squad.id)
        // A non-null attackBase means this attack was already judged, so the check runs once per
        // attack; barracks squads are skipped.
        if (squad.order != SquadOrder.ATTACK || squad.barracks != null || squad.attackBase != null) return false
        // Waits until every member is loaded so that unloaded members, which count as able, don't
        // inflate the result.
        if (squad.members.any { level.getEntity(it) == null }) return false
        val count = count(squad, level)
        val manager = SquadManager.get(level)
        // Right after a load the current able count becomes the base without judging or reporting.
        if (squad.attackUnmeasuredOnLoad) {
            squad.attackUnmeasuredOnLoad = false
            squad.attackBase = count.able
            manager.setDirty()
            return false
        }
        // Once the squad has resupplied for this attack no supply point is offered, so
        // CombatStrength cannot be given the option of a second detour.
        val cache = if (squad.attackResupplied) null
        else SupplyPoints.get(level).nearestServing(level, view.center, squad.faction, Double.POSITIVE_INFINITY)
        val start = CombatStrength.start(count, cache != null)
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] {} squad={} event=attack_strength start={} full={} living={} able={} supply={}",
            squad.name, squad.id, start, count.full, count.living, count.able, cache,
        )
        when (start) {
            CombatStrength.Start.REMNANT -> {
                squad.attackBase = count.able
                squad.attackRemnant = true
                SquadReports.remnantAttacking(level.server, squad, count.living, count.full)
            }
            CombatStrength.Start.RESUPPLY -> {
                // The objective and focus are saved before the order and objective change so
                // resumeOnceRefilled can restore them; attackBase stays null, so the attack is
                // judged again after resuming.
                squad.resupplyAttack = ResupplyAttack(squad.objective, squad.focusEntity)
                manager.setOrder(squad.id, SquadOrder.MOVE)
                manager.setObjective(level, squad.id, cache)
                refills[squad.id] = Refill(view.center.distanceTo(cache!!.center), count.able, level.gameTime)
                SquadReports.resupplyingFirst(level.server, squad, count.dry, count.living)
                return true
            }
            CombatStrength.Start.ATTACK -> {
                squad.attackBase = count.able
                if (CombatStrength.poorChances(count))
                    SquadReports.poorChances(
                        level.server,
                        squad,
                        count.dry,
                        count.living,
                        squad.attackResupplied,
                    )
            }
        }
        manager.setDirty()
        return false
    }

    /**
     * Resumes the attack once every living infantryman is armed again, or when
     * the detour has made no progress for [STALL_TICKS].
     */
    private fun resumeOnceRefilled(squad: Squad, level: ServerLevel, view: TacticalSnapshot): Boolean {
        val rearm = squad.resupplyAttack!!
        val manager = SquadManager.get(level)
        // Any other order means the detour was overridden, so the saved attack is dropped and
        // nothing is restored.
        if (squad.order != SquadOrder.MOVE) {
            squad.resupplyAttack = null
            refills.remove(squad.id)
            manager.setDirty()
            return false
        }
        val now = level.gameTime
        val count = count(squad, level)
        val members = squad.members.mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter { it.isAlive && infantry(it.npcClass) }
        val destination = squad.objective?.center ?: view.center
        // Rebuilds the record if refills lost it, starting from the current distance, able count
        // and tick.
        val r = refills.getOrPut(squad.id) { Refill(view.center.distanceTo(destination), count.able, now) }
        val reachingCache = view.center.distanceTo(destination)
        // No progress means no member has a target and the squad is not more than PROGRESS_BLOCKS
        // nearer than its best, e.g. with closest 50, a distance of 48.5 is still stalled while
        // 47.9 is progress.
        val nobodyMoving = members.none { it.target != null } && reachingCache >= r.closest - PROGRESS_BLOCKS
        // A target, that closer distance or more armed members than recorded resets the stall
        // timer and raises the records.
        if (!(nobodyMoving && members.count { SidearmKit.hasPrimaryAmmo(it) } <= r.able)) {
            r.closest = min(r.closest, reachingCache)
            r.able = maxOf(r.able, members.count { SidearmKit.hasPrimaryAmmo(it) })
            r.lastProgress = now
        }
        // An empty member list never counts as refilled; such a squad resumes only through the
        // stall timeout.
        val nobodyNeeds = members.isNotEmpty() &&
            members.all { SidearmKit.hasPrimaryAmmo(it) && !it.holds(NpcActivity.RESUPPLY) }
        // STALL_TICKS of 1200 is one minute at the standard 20 game ticks per second.
        val fatigued = now - r.lastProgress >= STALL_TICKS
        if (!nobodyNeeds && !fatigued) return false
        refills.remove(squad.id)
        squad.resupplyAttack = null
        manager.setOrder(squad.id, SquadOrder.ATTACK)
        manager.setObjective(level, squad.id, rearm.objective)
        rearm.focus?.let { manager.setFocus(squad.id, it) }
        // Marks the attack as resupplied so the re-judging in update offers no supply point.
        squad.attackResupplied = true
        manager.setDirty()
        DebugFlags.log(
            LogGroup.ORDER,
            "[tactics] {} squad={} event=attack_resumed refilled={} able={}/{}",
            squad.name, squad.id, nobodyNeeds, count.able, count.living,
        )
        SquadReports.resupplied(level.server, squad, nobodyNeeds)
        return true
    }

    /** Retreats to a supply point lying away from the threat, or else to a rally point behind the squad. */
    fun fallBack(level: ServerLevel, squad: Squad, reference: NpcEntity, view: TacticalSnapshot): Retreat {
        // The threat is the highest-priority visible contact, else the most recently seen contact,
        // else the first incoming position, else home.
        val threat = view.visible.maxByOrNull(TacticalContact::priority)?.position
            ?: view.contacts.maxByOrNull(TacticalContact::seenAt)?.position
            ?: view.incoming.firstOrNull()
            ?: view.home
        val rearward = away(view.center, threat, reference.lookAngle)
        // Only supply points on the rearward side, with a positive dot product against the
        // rearward vector, are considered.
        val cache = SupplyPoints.get(level).nearestServing(
            level, view.center, squad.faction, Double.POSITIVE_INFINITY,
        ) { it.center.subtract(view.center).dot(rearward) > 0.0 }
        if (cache != null) return Retreat(cache.center, toSupply = true)
        val desired = view.center.add(rearward.scale(DISTANCE))
        return Retreat(rally(level, reference, view.center, desired, rearward), toSupply = false)
    }

    data class Retreat(val point: Vec3, val toSupply: Boolean)

    /** Horizontal unit vector away from the threat, or opposite the facing when there is none. */
    private fun away(center: Vec3, threat: Vec3?, facing: Vec3): Vec3 {
        /**
         * Center minus threat points away from the threat; the y part is zeroed so the retreat
         * direction stays horizontal.
         */
        val rearward = (threat?.let(center::subtract) ?: facing.scale(-1.0))
            .multiply(1.0, 0.0, 1.0)
        /**
         * Below a horizontal length of 0.1 the direction is unreliable, so it defaults to negative
         * z.
         */
        return if (rearward.lengthSqr() > 0.01) rearward.normalize()
        else Vec3(0.0, 0.0, -1.0)
    }

    /** Tries sidesteps around the desired point for loaded, free ground nearly the full distance back. */
    private fun rally(level: ServerLevel, reference: NpcEntity, center: Vec3, desired: Vec3, direction: Vec3): Vec3 {
        // side is direction turned 90 degrees in the horizontal plane, so offsets shift the point
        // sideways without changing its distance back.
        val side = Vec3(-direction.z, 0.0, direction.x)
        // Offsets are tried nearest first, alternating sides, up to 12 blocks.
        for (offset in listOf(0.0, -4.0, 4.0, -8.0, 8.0, -12.0, 12.0)) {
            val wanted = desired.add(side.scale(offset))
            val column = BlockPos.containing(wanted)
            // Columns in chunks the server doesn't have are skipped; shr 4 turns block coordinates
            // into chunk coordinates.
            if (!level.chunkSource.hasChunk(column.x shr 4, column.z shr 4)) continue
            val feet = Terrain.feetAt(level, wanted, 32) {
                // A feet position is accepted only where the reference NPC's bounding box in its
                // current pose fits without collision.
                level.noCollision(reference, reference.getDimensions(reference.pose).makeBoundingBox(it))
            } ?: continue
            // direction is a unit vector, so the dot product is the distance back; with DISTANCE
            // 100 a spot must lie at least 99 blocks back.
            if (feet.subtract(center).dot(direction) >= DISTANCE - 1.0) return feet
        }
        // With no usable spot the unchecked desired point is returned.
        return desired
    }
}

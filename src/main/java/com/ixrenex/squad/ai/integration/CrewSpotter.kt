/*
 * Runs one scan for a mortar crew. update gathers the squad's order, the preparation state, any
 * commanded focus and the hostiles round the tube, and passes them with the crew's last target to
 * FireSupportTargets.choose. It writes the choice and a redeploy point back into CrewState. The
 * crewmen's own sightings go through the noticing memory kept in CrewState, and each update closes
 * one scan of it. where turns a target into a position, and reachFor moves that position back
 * along the flat line toward the tube.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.FireOptions
import com.ixrenex.squad.ai.tactics.FireSource
import com.ixrenex.squad.ai.tactics.FireTarget
import com.ixrenex.squad.ai.tactics.FireSupportTargets
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.combat.Vision
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.FireSupport
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Picks a mortar crew's fire target, by [FireSupportTargets] priority, from its squad's order and
 * what the crew and its side see, and works out where the tube must go when that target lies
 * beyond [FireSupportWorld.REDEPLOY_RANGE] of it.
 */
internal class CrewSpotter(private val level: ServerLevel, private val preparation: PreparationLedger) {

    /**
     * members must not be empty: its first man stands in for the tube when there is none, and he
     * decides who counts as hostile.
     */
    fun update(unit: CrewUnit, squad: Squad?, members: List<NpcEntity>, state: CrewState, now: Long) {
        // The fire comes from the tube, or from the crew while it has none in the world.
        val from = unit.tube?.let(level::getEntity)?.position() ?: members.first().position()
        // Squad id and order stamp are joined, so a new order gives a new key and the preparation
        // ledger counts its salvos afresh; a squad A on stamp 3 gives A:3.
        val orderKey = squad?.let { "${it.id}:${it.orderStamp}" } ?: ""
        val objective = squad?.objective
        val barrage = squad?.order == SquadOrder.BARRAGE && objective != null
        // Preparation fire lasts while partnered infantry is still on its way in, for a fixed
        // number of salvos per order.
        val preparing = squad != null && squad.order == SquadOrder.ATTACK && objective != null &&
            FireSupport.infantryApproaching(level, squad) &&
            preparation.partnered(squad.id, orderKey) { FireSupport.partnered(level, squad) } &&
            preparation.shots(squad.id, orderKey) < FireSupport.PREPARATION_SALVOS
        // Only an ATTACK order's focus counts, and only while it names a living entity.
        val commanded = squad?.takeIf { it.order == SquadOrder.ATTACK }?.focusEntity
            ?.takeIf { (level.getEntity(it) as? LivingEntity)?.isAlive == true }
        // The search box is a cube of half-width REDEPLOY_RANGE round the firing point, so an
        // enemy in a corner may stand farther away than that.
        val hostiles = level.getEntitiesOfClass(LivingEntity::class.java, AABB(from, from).inflate(FireSupportWorld.REDEPLOY_RANGE)) {
            it.isAlive && SquadTeams.isHostile(members.first(), it)
        }
        // Own sightings: enemies a crewman notices, carried over from scan to scan.
        val own = hostiles.filter { enemy ->
            members.any { man ->
                DetectionSightline.canSee(man, enemy) &&
                    state.noticing.noticed(man, level, enemy, Vision.offAxis(man.eyePosition, man.yHeadRot, enemy.position()))
            }
        }
        // Called after every crewman has looked at every hostile, closing this scan in the
        // noticing memory.
        state.noticing.endScan(now)
        val known = squad?.let { TeamAwareness.knownContacts(it.faction, now) }.orEmpty()
        // Side reports count only for hostiles already in the box, so a contact the side knows of
        // beyond it is never offered.
        val faction = hostiles.filter { it.uuid in known }
        val target = FireSupportTargets.choose(
            FireOptions(
                barrage = barrage,
                preparation = preparing,
                commanded = commanded?.toString(),
                ownSighting = own.minByOrNull { it.distanceToSqr(from) }?.uuid,
                factionSighting = faction.minByOrNull { it.distanceToSqr(from) }?.uuid,
                orderKey = orderKey,
                sighted = (own + faction).mapTo(HashSet()) { it.uuid.toString() },
            ),
            state.target,
        )
        state.target = target
        // Null when there is no target, the target cannot be placed, it is within reach, or the
        // ground there is unloaded.
        state.reachPoint = target?.let { where(it, squad) }?.let { reachFor(from, it, state) }
    }

    /** Where [target] lies: the objective for an order, else the entity its key names; null once it is gone. */
    private fun where(target: FireTarget, squad: Squad?): Vec3? = when (target.source) {
        FireSource.ORDER_BARRAGE, FireSource.ATTACK_PREPARATION -> squad?.objective?.center
        else -> level.getEntity(UUID.fromString(target.key))?.position()
    }

    /**
     * Null while [at] is within reach of [from]; otherwise the ground on the line back from [at]
     * where it comes in reach, or null over an unloaded column.
     */
    private fun reachFor(from: Vec3, at: Vec3, state: CrewState): Point3? {
        val distance = Math.hypot(at.x - from.x, at.z - from.z)
        if (distance <= FireSupportWorld.REDEPLOY_RANGE) return null
        // Fraction of the flat distance kept from the target; were the reach 100 and the target
        // 200 away, share is 84/200, setting the tube 84 short of the target.
        val share = (FireSupportWorld.REDEPLOY_RANGE - REACH_MARGIN) / distance
        val x = at.x + (from.x - at.x) * share
        val z = at.z + (from.z - at.z) * share
        val y = state.ground(Math.floor(x).toInt(), Math.floor(z).toInt()) ?: return null
        return Point3(x, y.toDouble(), z)
    }

    private companion object {
        /** How far inside its reach the tube is set down, so the target does not sit on the edge. */
        const val REACH_MARGIN = 16.0
    }
}

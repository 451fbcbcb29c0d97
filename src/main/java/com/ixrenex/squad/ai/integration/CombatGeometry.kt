package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.CombatPosition
import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.SidearmKit
import com.ixrenex.squad.combat.SquadFormation
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.util.Terrain

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

import kotlin.math.hypot

/**
 * Geometry and spacing shared by engagement actions: distances, stand-off, defended home, leash,
 * relocation bounds and slot steps.
 */
object CombatGeometry {

    /** Stand-off (horizontal, blocks) kept by a helicopter pilot on foot. */
    const val KEEP_AWAY_DISTANCE = 40.0

    /** Roles that get extra leash while they still have primary ammo. */
    private val OVERWATCH_ROLES = setOf(NpcClass.SNIPER, NpcClass.MACHINE_GUNNER)

    /** Ground-slot probe shape: how far above the step it starts and how deep it searches. */
    private const val GROUND_PROBE_RISE = 4.0
    /**
     * The ground search reaches 12 blocks down from a start 4 blocks above the step.
     */
    private const val GROUND_PROBE_DEPTH = 12

    /** Horizontal distance between two points. */
    fun flat(a: Vec3, b: Vec3): Double = hypot(a.x - b.x, a.z - b.z)

    /**
     * Stand-off distance to hold from the target: [KEEP_AWAY_DISTANCE] for a helicopter pilot that
     * is not riding anything, `0.0` for everyone else.
     */
    fun keepAway(npc: NpcEntity): Double =
        if (npc.npcClass == NpcClass.HELICOPTER_PILOT && npc.vehicle == null) KEEP_AWAY_DISTANCE else 0.0

    /**
     * Distance at which an approach stops: the sidearm or class assault distance, but never inside the
     * class clearance plus two blocks.
     */
    fun stoppingDistance(npc: NpcEntity): Double =
        maxOf(
            if (npc.usingSidearm) 32.0 else npc.npcClass.assaultDistance,
            CombatPositionSafety.clearance(npc.npcClass) + 2.0,
        )

    /** The NPC's home centre when its squad is ordered to defend, else `null`. */
    fun defendHome(npc: NpcEntity): Vec3? {
        val home = npc.homeCenter() ?: return null
        val squad = npc.currentSquad()
        // The home counts only under a DEFEND order. An NPC with no squad gets null.
        return home.takeIf { squad?.order == SquadOrder.DEFEND }
    }

    /**
     * Defend radius for the NPC's class and squad size, plus 32 blocks for overwatch roles that still
     * have primary ammo.
     */
    fun leash(npc: NpcEntity): Double {
        // The 32-block bonus needs both primary ammo and an overwatch role.
        val overwatch = if (SidearmKit.hasPrimaryAmmo(npc) && npc.npcClass in OVERWATCH_ROLES) {
            32.0
        } else 0.0
        // An NPC with no squad counts as a squad of one.
        return CombatPosition.defendRadius(npc.npcClass, npc.currentSquad()?.members?.size ?: 1) + overwatch
    }

    /**
     * The leash here is the plain defend radius, without the overwatch bonus that leash() adds.
     */
    fun bounds(npc: NpcEntity, post: Vec3): RelocationBounds {
        val squad = npc.currentSquad()
        return RelocationBounds.of(
            task = NativeTactics.assignment(npc),
            holds = CombatPosition.holdsPosition(squad?.order),
            post = post,
            defendHome = defendHome(npc),
            defendRadius = CombatPosition.defendRadius(npc.npcClass, squad?.members?.size ?: 1),
        )
    }

    /**
     * The ground point to walk to before closing in: the squad slot around the target, kept at
     * [CombatPositionSafety.clearance] plus two blocks from it, then landed on terrain. `null` when the
     * NPC is not on a server level or no standable ground is found.
     */
    fun slotStep(npc: NpcEntity, target: LivingEntity): Vec3? {
        val point = target.position()
        // The slot is laid out along the NPC-to-target direction, tight and not strafing.
        val slot = SquadFormation.slotTarget(
            npc,
            point,
            point.subtract(npc.position()),
            strafing = false,
            stride = 6.0,
            slotTight = true,
        )
        // The step is kept at least class clearance plus two blocks from the target.
        val safe = CombatPositionSafety.approach(
            npc.position(), CombatPosition.assaultStep(npc.position(), slot),
            point, CombatPositionSafety.clearance(npc.npcClass) + 2.0,
        )
        // Off a server level no terrain can be probed, so there is no step.
        val level = npc.level() as? ServerLevel ?: return null
        return Terrain.standableOrNull(level, safe.x, safe.y + GROUND_PROBE_RISE, safe.z, GROUND_PROBE_DEPTH)
    }
}

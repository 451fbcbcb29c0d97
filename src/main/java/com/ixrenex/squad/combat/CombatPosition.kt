/*
 * Decides where a fighter may go under his squad's order. Only DEFEND holds a post. A holder
 * outside the static classes may advance one step toward a target, as long as the step stays
 * outside his class clearance from CombatPositionSafety. The leash grows with squad size, and an
 * assault moves toward its formation slot in capped steps measured on the ground.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.world.phys.Vec3

/**
 * Where a fighter may stand under his squad's order: the post held while defending, how far it
 * leashes him, and the steps forward he may take from it.
 */
object CombatPosition {
    /** Leash of a defender in a squad of one. */
    private const val DEFEND_RADIUS = 12.0

    /** Leash added for each man in the squad, as a bigger squad holds a wider perimeter. */
    private const val DEFEND_PER_MEMBER = 1.5

    /** How far one advance from a held post goes. */
    private const val ADVANCE_STEP = 8.0

    /** An advance shorter than this is not worth leaving the post for. */
    private const val MIN_ADVANCE = 2.0

    /** Longest step of an assault toward its formation slot. */
    private const val ASSAULT_STEP = 12.0

    /** Classes that never advance from a held post: they fight from standoff or tend others. */
    private val STATIC = setOf(
        NpcClass.SNIPER, NpcClass.MACHINE_GUNNER, NpcClass.MEDIC, NpcClass.MORTAR, NpcClass.MORTAR_LOADER,
        NpcClass.MORTAR_OPERATOR, NpcClass.DRONE_OPERATOR, NpcClass.TANK_CREW, NpcClass.HELICOPTER_PILOT,
        NpcClass.HELICOPTER_GUNNER,
    )

    /** Whether [order] holds the squad on a position. */
    fun holdsPosition(order: SquadOrder?): Boolean = order == SquadOrder.DEFEND

    /**
     * Only the squad size sets the leash: 12 plus 1.5 per man. A squad of six gives 12 + 9 = 21
     * blocks, and a size of zero or less counts as one.
     */
    fun defendRadius(npcClass: NpcClass, squadSize: Int): Double =
        DEFEND_RADIUS + DEFEND_PER_MEMBER * squadSize.coerceAtLeast(1)

    /**
     * Whether a man of [npcClass] holding at [position] may step toward [target]: only under a
     * holding order, and only while a step still leaves his clearance.
     */
    fun mayAdvance(order: SquadOrder?, npcClass: NpcClass, position: Vec3, target: Vec3): Boolean =
        holdsPosition(order) && npcClass !in STATIC &&
            advancePoint(npcClass, position, target) != null

    /** The point one step nearer [target] from [origin], kept outside the class clearance. */
    fun advancePoint(npcClass: NpcClass, origin: Vec3, target: Vec3): Vec3? {
        // Height is dropped, so the step runs along the ground and the origin keeps its own y.
        val toward = Vec3(target.x - origin.x, 0.0, target.z - origin.z)
        val distance = toward.length()
        // This is the room left before the step would reach the class clearance plus two blocks. A
        // rifleman (clearance 12) who is 20 blocks out has 20 - 14 = 6 of room, so he steps 6. At
        // 15 blocks the room is 1, which is below the minimum, so he holds.
        val room = distance - (CombatPositionSafety.clearance(npcClass) + 2.0)
        val step = minOf(ADVANCE_STEP, room)
        // This also covers a target on the origin: a distance of zero gives room of -2 or less, so
        // the division below never runs with zero.
        if (step < MIN_ADVANCE) return null
        return origin.add(toward.scale(step / distance))
    }

    /** A step from [from] toward [slot], no longer than [ASSAULT_STEP]. */
    fun assaultStep(from: Vec3, slot: Vec3): Vec3 {
        val toward = slot.subtract(from)
        val distance = toward.horizontalDistance()
        // Within one step the slot itself is returned. Farther out, the whole vector, height
        // included, is scaled to 12 horizontal blocks, so a slot 30 blocks off yields a point 12
        // blocks along the line.
        return if (distance <= ASSAULT_STEP) slot else from.add(toward.scale(ASSAULT_STEP / distance))
    }

    /** Whether [point] lies within [radius] of [centre], measured horizontally. */
    fun withinArea(centre: Vec3, point: Vec3, radius: Double): Boolean =
        point.subtract(centre).horizontalDistanceSqr() <= radius * radius
}

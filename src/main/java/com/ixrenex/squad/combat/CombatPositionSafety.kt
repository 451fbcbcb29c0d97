/*
 * Sets each class's standoff from enemies and tests points and paths against it on the ground
 * plane. A point inside the clearance is still allowed when it brings the man no nearer than his
 * current spot, less an optional step. A man caught too close can therefore hold or back away
 * without being frozen. approach repairs a point by pushing it out along a line from the enemy.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.npc.NpcClass
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/**
 * How close each class may stand to an enemy, and whether a position or a path keeps that
 * clearance. Distances are horizontal: standing higher does not keep a man safer.
 */
object CombatPositionSafety {
    /** An assault closes in; its clearance is this share of the class clearance. */
    private const val ASSAULT_SHARE = 0.5

    /** The least clearance an assault keeps. */
    private const val ASSAULT_MINIMUM = 4.0

    /** The distance [role] keeps from enemies; smaller under an [assault]. */
    fun clearance(role: NpcClass, assault: Boolean = false): Double {
        // The when covers every NpcClass, so a new class will not compile until it is given a
        // clearance.
        val own = when (role) {
            NpcClass.SNIPER, NpcClass.MORTAR, NpcClass.MORTAR_LOADER, NpcClass.MORTAR_OPERATOR -> 40.0
            NpcClass.DRONE_OPERATOR -> 32.0
            NpcClass.MACHINE_GUNNER, NpcClass.SCOUT -> 24.0
            NpcClass.MEDIC -> 16.0
            NpcClass.RIFLEMAN, NpcClass.GRENADIER -> 12.0
            NpcClass.SHOTGUNNER -> 4.0
            NpcClass.TANK_CREW, NpcClass.HELICOPTER_PILOT, NpcClass.HELICOPTER_GUNNER -> 0.0
        }
        // Under assault the clearance is half the class value, but at least 4 and never above the
        // class's own. A rifleman gets max(4, 6) = 6, a shotgunner gets max(4, 2) = 4, and crew at
        // 0 stay at 0.
        return if (assault) minOf(own, maxOf(ASSAULT_MINIMUM, own * ASSAULT_SHARE)) else own
    }

    /**
     * Whether [position] keeps [clearance] from [target]. A man already inside it may still move,
     * but not more than [step] closer than where he stands at [shooter].
     */
    fun permits(shooter: Vec3, position: Vec3, target: Vec3, clearance: Double, step: Double = 0.0): Boolean {
        val distance = flat(position, target)
        // With clearance 12, a man 8 blocks away may move to a point 9 away, or to one 7 away with
        // a step of 1, but never to 6.
        return distance >= clearance || distance >= flat(shooter, target) - step
    }

    /** Whether every node left on [path] keeps the clearance from each of the [targets]. */
    fun permitsPath(shooter: Vec3, path: Path, targets: List<Vec3>, clearance: Double, step: Double = 0.0): Boolean {
        // With no enemies, any path passes.
        if (targets.isEmpty()) return true
        // Nodes already passed are skipped. Each remaining node's centre, at the node's floor
        // height, must pass against every target.
        for (i in path.nextNodeIndex until path.nodeCount) {
            val node = path.getNode(i)
            val at = Vec3(node.x + 0.5, node.y.toDouble(), node.z + 0.5)
            if (!targets.all { permits(shooter, at, it, clearance, step) }) return false
        }
        return true
    }

    /** [point], pulled back toward [from] so it stays [clearance] from [target]. */
    fun approach(from: Vec3, point: Vec3, target: Vec3, clearance: Double): Vec3 {
        if (flat(point, target) >= clearance) return point
        // The push runs along the line from the enemy to [from]. If [from] sits on the enemy, it
        // uses the line to [point] instead. If both sit on him, no direction exists and [point] is
        // returned unchanged.
        val away = Vec3(from.x - target.x, 0.0, from.z - target.z).takeIf { it.lengthSqr() > 1e-6 }
            ?: Vec3(point.x - target.x, 0.0, point.z - target.z).takeIf { it.lengthSqr() > 1e-6 }
            ?: return point
        val back = away.normalize().scale(clearance)
        // The result lies exactly on the clearance circle at [point]'s height. With clearance 12,
        // the enemy at the origin and [from] at (20, 0), it gives (12, y, 0).
        return Vec3(target.x + back.x, point.y, target.z + back.z)
    }

    private fun flat(a: Vec3, b: Vec3): Double = Math.hypot(a.x - b.x, a.z - b.z)
}

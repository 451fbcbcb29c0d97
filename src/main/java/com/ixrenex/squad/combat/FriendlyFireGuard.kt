/*
 * Tests whether a shot lane is free of living things that are not hostile to the shooter, and
 * looks for a sidestep that clears it when it is not. The lane widens with distance through
 * Sightline.laneWidth. Anyone standing near the target point is left out as being the target.
 * sidestepAwayFromAllies tries offsets at right angles to the line to the target, nearest first,
 * and reruns assess from each candidate's eye.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.util.Terrain
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** Keeps friendlies out of a shooter's line of fire. */
object FriendlyFireGuard {
    /** Someone standing this close to the target is taken to be the target. */
    private const val AT_TARGET = 1.5

    /** Sideways offsets tried when stepping out of a blocked lane, nearest first. */
    private val SIDESTEPS = listOf(2.0, -2.0, 3.0, -3.0, 4.0, -4.0)

    /** Whether a shot would keep friendlies out of the line. */
    class Assessment(val lineClear: Boolean)

    /**
     * Whether a shot by [shooter] from [eye] at [targetEye] keeps every friendly out of the lane,
     * the lane being as wide as the [spread] makes it plus [radius].
     */
    fun assess(
        shooter: NpcEntity,
        targetEye: Vec3,
        spread: Double,
        targetPosition: Vec3,
        radius: Double,
        eye: Vec3 = shooter.eyePosition,
    ): Assessment {
        val range = eye.distanceTo(targetEye)
        // The query box takes the lane's full width at the target plus a block, so every entity
        // that might block is fetched; the exact test is made per entity below.
        val lane = AABB(eye, targetEye).inflate(Sightline.laneWidth(range, spread) + radius + 1.0)
        val blocked = shooter.level().getEntitiesOfClass(LivingEntity::class.java, lane) {
            // Anything hostile to the shooter is not a friendly and never blocks.
            it !== shooter && it.isAlive && !SquadTeams.isHostile(shooter, it) &&
                it.position().distanceToSqr(targetPosition) > AT_TARGET * AT_TARGET
        }.any { ally ->
            val reach = eye.distanceTo(ally.boundingBox.center)
            reach < range && ally.boundingBox.inflate(Sightline.laneWidth(reach, spread) + radius).clip(eye, targetEye).isPresent
        }
        return Assessment(!blocked)
    }

    /**
     * The nearest standing spot beside [npc], across his line to [targetEye], from which the lane is
     * clear of friendlies and that [permits] allows; null when there is none.
     */
    fun sidestepAwayFromAllies(npc: NpcEntity, targetEye: Vec3, permits: (Vec3) -> Boolean): Vec3? {
        val here = npc.position()
        val toward = Vec3(targetEye.x - here.x, 0.0, targetEye.z - here.z)
        if (toward.lengthSqr() < 1e-6) return null
        // The unit vector at right angles to the line, lying flat on the ground.
        val across = Vec3(-toward.z, 0.0, toward.x).normalize()
        val level = npc.level()
        for (offset in SIDESTEPS) {
            val probe = here.add(across.scale(offset))
            // Probes where no standable spot is found are skipped.
            val feet = Terrain.standableOrNull(level, probe.x, probe.y + 1.0, probe.z, 3) ?: continue
            if (!permits(feet)) continue
            val eye = feet.add(0.0, npc.eyeHeight.toDouble(), 0.0)
            // The lane is rechecked from the candidate's own eye height, with the target eye also
            // used as the target position.
            if (assess(npc, targetEye, npc.spread, targetEye, 0.0, eye).lineClear) return feet
        }
        return null
    }
}

/*
 * Tells when an NPC stands on his firing post and, once he is close, steers him onto it directly
 * instead of pathing. steer takes over only within three blocks on the ground and within the
 * height allowance. It also needs no block between body and post, tested half a block up.
 * Otherwise it returns false and the caller keeps pathing.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * Arrival at a firing post: a tighter test than a plain distance, and direct steering over the last
 * metres, where path navigation tends to stop short of the exact spot.
 */
object FiringPostArrival {
    /** Horizontal distance within which the post is reached. */
    private const val REACHED = 0.8

    /** Height difference allowed at the post (a slab or a step). */
    private const val HEIGHT = 1.2

    /** Steering takes over within this horizontal distance. */
    private const val STEER_RANGE = 3.0

    /**
     * The post counts as reached within 0.8 blocks on the ground and 1.2 in height.
     */
    fun reached(position: Vec3, post: Vec3): Boolean =
        position.subtract(post).horizontalDistanceSqr() <= REACHED * REACHED && abs(position.y - post.y) <= HEIGHT

    /**
     * Steers [npc] straight onto [post] when it is close, level and in the open, and returns true;
     * false when path navigation is needed to get there.
     */
    fun steer(npc: NpcEntity, post: Vec3, speed: Double): Boolean {
        val position = npc.position()
        if (position.subtract(post).horizontalDistanceSqr() > STEER_RANGE * STEER_RANGE) return false
        if (abs(position.y - post.y) > HEIGHT) return false
        val level = npc.level()
        // A block between the body and the post needs a path around it.
        if (Sightline.blocked(level, position.add(0.0, 0.5, 0.0), post.add(0.0, 0.5, 0.0), npc)) return false
        // Navigation is stopped first so that a running path no longer sets the move target.
        npc.navigation.stop()
        npc.moveControl.setWantedPosition(post.x, post.y, post.z, speed)
        return true
    }
}

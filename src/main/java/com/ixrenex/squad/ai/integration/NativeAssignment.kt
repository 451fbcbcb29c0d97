/*
 * Holds an NPC's tactical job with its anchor, optional focus and position, and an optional local
 * fire post.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.tactics.TacticalFirePosts
import com.ixrenex.squad.combat.tactics.TacticalJob

import net.minecraft.world.phys.Vec3

data class NativeAssignment(
    val job: TacticalJob,
    val anchor: Vec3,
    val focus: Vec3?,
    val position: Vec3?,
    val localFirePost: Vec3? = null,
    val localFireRecovery: Boolean = false
) {
    /**
     * True within 32 blocks of the anchor, or when a local fire post is set and its post check
     * admits the point.
     */
    fun permitsFront(point: Vec3): Boolean =
        point.distanceTo(anchor) <= 32.0 ||
            (localFirePost?.let { TacticalFirePosts.withinPost(it, point, true) } == true)
}

/*
 * Holds a built path with its build time so callers can check its age.
 */
package com.ixrenex.squad.combat.tactics

import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

internal class TacticalRouteValidation(
        val path: Path,
        val builtAt: Long,
        val candidate: Vec3 = Vec3.atBottomCenterOf(path.target)
) {
    /**
     * The limit is inclusive: built at 100, fresh through 120.
     */
    fun fresh(now: Long): Boolean = now - builtAt <= 20L
}

/*
 * Decides whether an NPC can notice something. Smoke along the whole line is tested first, then a
 * block ray that may pass up to four glass blocks before it counts as blocked. canSee tries the
 * target's eyes and then the middle of its body, so a target half behind cover can still be seen.
 * Each ray on a server level is charged to the tick's raycast budget.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.compat.VersionedClipContext
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * The sight used to notice and detect: block rays that see through glass, stopped by smoke
 * clouds that are out.
 */
object DetectionSightline {
    /** Panes of glass a look passes through before it counts as blocked. */
    private const val GLASS_PANES = 4

    /** Whether [viewer] can see [target]'s eyes or the middle of its body. */
    fun canSee(viewer: NpcEntity, target: Entity): Boolean {
        // Dead targets, and targets in another level, are never seen.
        if (!target.isAlive || target.level() !== viewer.level()) return false
        val level = viewer.level()
        val eye = viewer.eyePosition
        return visible(level, eye, target.eyePosition, viewer) ||
            visible(level, eye, target.position().add(0.0, target.bbHeight * 0.5, 0.0), viewer)
    }

    fun canSeeWithin(viewer: NpcEntity, target: Entity, range: Double): Boolean =
        viewer.distanceToSqr(target) <= range * range && canSee(viewer, target)

    fun visible(level: Level, from: Vec3, to: Vec3, viewer: Entity?): Boolean =
        visible(level, from, to, viewer?.let { CollisionContext.of(it) } ?: CollisionContext.empty())

    fun visible(level: Level, from: Vec3, to: Vec3, context: CollisionContext): Boolean {
        if (SmokeClouds.screens(level, from, to)) return false
        // The step is five hundredths of a block along the line, and is used to restart a ray just
        // past a glass hit.
        val step = to.subtract(from).normalize().scale(0.05)
        var start = from
        // At most five rays are cast. Each glass hit restarts the ray beyond it, so a fifth pane,
        // or any block that is not glass, ends in false.
        repeat(GLASS_PANES + 1) {
            (level as? ServerLevel)?.let(TickBudget::chargeRaycast)
            val hit = level.clip(VersionedClipContext(start, to, context))
            if (hit.type == HitResult.Type.MISS) return true
            val glass = hit is BlockHitResult && VersionCompat.isGlassBlock(level.getBlockState(hit.blockPos).block)
            if (!glass) return false
            // The look goes on just past the pane.
            start = hit.location.add(step)
        }
        return false
    }
}

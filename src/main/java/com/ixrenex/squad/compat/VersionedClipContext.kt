/*
 * A ray clip that hits block collision shapes and ignores fluids, given only endpoints and a
 * collision context.
 */
package com.ixrenex.squad.compat

import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

open class VersionedClipContext(from: Vec3, to: Vec3, collision: CollisionContext) :
    ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, collision)

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import net.minecraft.world.phys.Vec3

/**
 * Converts between Point3 and Vec3 field by field, with x, y and z unchanged.
 */
fun Point3.native(): Vec3 = Vec3(x, y, z)

fun Vec3.point(): Point3 = Point3(x, y, z)

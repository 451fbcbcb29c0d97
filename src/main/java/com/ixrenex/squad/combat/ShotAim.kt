package com.ixrenex.squad.combat

import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

/** The vector an NPC fires down. */
object ShotAim {

    /**
     * The fire vector from [from] to [to]. [arcPitch] is a pitch in degrees (negative aims up)
     * applied over the horizontal bearing. Null aims straight at [to].
     */
    fun direction(from: Vec3, to: Vec3, arcPitch: Float? = null): Vec3 {
        val dir = to.subtract(from)
        if (arcPitch == null) return dir.normalize()
        val direction = Vec3(dir.x, 0.0, dir.z).normalize()
        // The pitch is negated because negative aims up. A pitch of -30 gives y = sin 30° = 0.5
        // and a horizontal part scaled by cos 30° ≈ 0.866, which is still unit length.
        val elevation = Math.toRadians(-arcPitch.toDouble())
        return direction.scale(cos(elevation)).add(0.0, sin(elevation), 0.0)
    }
}

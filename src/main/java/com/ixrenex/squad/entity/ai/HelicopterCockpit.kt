/*
 * Flies a helicopter by writing its velocity and yaw directly. fly turns a flight mode and the
 * known contact position into a goal, either aloft or on the ground. steer moves toward that goal
 * at no more than 0.8 blocks a tick. The standoff station persists between calls, and release
 * clears it along with flownAt. Heights come from the motion-blocking heightmap under the goal
 * point, so flying height follows the terrain there.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.ai.tactics.FlightMode
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

/** Whether this pilot rides [heli] with a loaded gun to hold it. */
fun Entity.armedAboard(heli: Entity): Boolean =
    vehicle === heli && this is LivingEntity && Ports.guns.inHand(this)?.hasAmmo() == true

/**
 * A pilot's hands on the controls of the helicopter he rides: each [fly] steers it one tick toward
 * the spot the flight mode wants, [hold] hovers where it is, [release] lets go. The [contact] is
 * shared with the door gunners of the same aircraft.
 */
class HelicopterCockpit(private val npc: NpcEntity, private val contact: AirContact) {
    /** The game time of the last [fly]. */
    var flownAt = Long.MIN_VALUE
        private set

    /** The last standoff station, kept while it stays good. */
    private var station: Vec3? = null

    fun fly(mode: FlightMode, target: LivingEntity?) {
        val heli = npc.vehicle ?: return
        val now = npc.level().gameTime
        flownAt = now
        // The contact is updated before it is read, so a live target's own position is used.
        // Without a target, a contact that is still recent counts.
        contact.observe(target, now)
        val seen = target?.position() ?: contact.pos?.takeIf { contact.recent(now) }
        val here = heli.position()
        val goal = when (mode) {
            // Landing, retiring and loitering all head for his home centre, or stay here when he
            // has none.
            FlightMode.LAND -> landing(here, npc.homeCenter() ?: here)
            FlightMode.RETIRE -> aloft(npc.homeCenter() ?: here)
            FlightMode.LOITER -> aloft(npc.homeCenter() ?: here)
            FlightMode.HOLD_CONTACT -> aloft(here)
            FlightMode.ORBIT -> seen?.let { orbit(here, it) } ?: aloft(here)
            FlightMode.STANDOFF -> seen?.let {
                // The last station goes in and the result is stored, so the next call starts from
                // it.
                StandoffStation.point(here, it, emptyList(), STANDOFF_RANGE, station).also { at -> station = at }
                    .let(::aloft)
            } ?: aloft(here)
        }
        // He looks at the contact when there is one, and otherwise at his goal.
        steer(goal, seen ?: goal)
    }

    /** Hovers in place. */
    fun hold() {
        val heli = npc.vehicle ?: return
        // Only motion is zeroed, and flownAt is left as it was.
        heli.deltaMovement = Vec3.ZERO
    }

    /** Lets go of the controls. */
    fun release() {
        station = null
        flownAt = Long.MIN_VALUE
    }

    /** Moves toward [goal] at no more than [MAX_SPEED] and turns to face [look]. */
    private fun steer(goal: Vec3, look: Vec3) {
        val heli = npc.vehicle ?: return
        val to = goal.subtract(heli.position())
        // Example: a goal 10 blocks off gives a velocity of 0.8 toward it. Within 0.8 the velocity
        // is the full offset, so he reaches the goal in one tick.
        heli.deltaMovement = if (to.length() > MAX_SPEED) to.normalize().scale(MAX_SPEED) else to
        val dx = look.x - heli.x
        val dz = look.z - heli.z
        // Yaw 0 faces +z, so a point due east gives atan2(-1, 0), which is -90 degrees. Within a
        // block across, yaw is left unchanged rather than taken from a near-zero offset.
        if (dx * dx + dz * dz > 1.0) heli.yRot = Math.toDegrees(atan2(-dx, dz)).toFloat()
    }

    /** A point on a circle of [ORBIT_RANGE] around [centre], a step ahead of [here]. */
    private fun orbit(here: Vec3, centre: Vec3): Vec3 {
        // Each call advances the bearing from the centre to him by 0.15 radians, about 8.6
        // degrees, so repeated calls circle the centre at 48 blocks.
        val angle = atan2(here.z - centre.z, here.x - centre.x) + ORBIT_STEP
        return aloft(Vec3(centre.x + cos(angle) * ORBIT_RANGE, centre.y, centre.z + sin(angle) * ORBIT_RANGE))
    }

    /** Over [home] he sets down on it; short of it he flies there at flying height. */
    private fun landing(here: Vec3, home: Vec3): Vec3 {
        val dx = home.x - here.x
        val dz = home.z - here.z
        // Squared distances are compared, so the range of 2 blocks becomes 4.
        return if (dx * dx + dz * dz > LANDING_RANGE * LANDING_RANGE) aloft(home) else Vec3(home.x, ground(home), home.z)
    }

    /** [point] raised to flying height over the ground beneath it. */
    private fun aloft(point: Vec3): Vec3 = Vec3(point.x, ground(point) + ALTITUDE, point.z)

    private fun ground(point: Vec3): Double =
        npc.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(point.x), Mth.floor(point.z)).toDouble()

    private companion object {
        const val MAX_SPEED = 0.8
        const val ALTITUDE = 30.0
        const val ORBIT_RANGE = 48.0
        const val ORBIT_STEP = 0.15
        const val STANDOFF_RANGE = 64.0
        /** Within this distance of his home, across the ground, he sets down. */
        const val LANDING_RANGE = 2.0
    }
}

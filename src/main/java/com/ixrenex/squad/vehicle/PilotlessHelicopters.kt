/*
 * On each server tick, walks every entity in every level and finds live, airborne helicopters
 * whose first seat is empty. After a grace period it forces their vertical speed downward. The map
 * of first-seen times is the only state, and entries not seen during a tick are dropped at the end
 * of it.
 */
package com.ixrenex.squad.vehicle

import com.ixrenex.squad.domain.port.Ports
import net.minecraft.server.MinecraftServer
import java.util.UUID
import kotlin.math.min

/**
 * Brings down helicopters left in the air without a pilot: once the pilot seat has been empty
 * for [GRACE_TICKS] (time for a crew change), the craft sinks until it is on the ground.
 */
object PilotlessHelicopters {
    private const val GRACE_TICKS = 40L
    private const val SINK_SPEED = 0.15

    /** When each airborne helicopter was first seen without a pilot, in game time. */
    private val pilotlessSince = HashMap<UUID, Long>()

    fun tick(server: MinecraftServer) {
        val seen = HashSet<UUID>()
        for (level in server.allLevels) {
            val now = level.gameTime
            for (heli in level.allEntities) {
                if (!heli.isAlive || !Helicopters.isHelicopter(heli)) continue
                // The first seat is treated as the pilot's. A craft with that seat filled, or on
                // the ground, is skipped and is not added to seen.
                if (Ports.vehicles.seating(heli).firstOrNull() != null || Helicopters.isGrounded(level, heli)) continue
                seen.add(heli.uuid)
                // The first pilotless tick stores now, and sinking begins once 40 game ticks have
                // passed since then.
                if (now - pilotlessSince.getOrPut(heli.uuid) { now } < GRACE_TICKS) continue
                val motion = heli.deltaMovement
                // Horizontal drift shrinks by 10% each tick, and the fall is at least 0.15 blocks
                // per tick; a faster fall already under way is kept.
                heli.setDeltaMovement(motion.x * 0.9, min(motion.y, -SINK_SPEED), motion.z * 0.9)
            }
        }
        // A craft that got a pilot back, landed or is gone starts its grace afresh next time.
        pilotlessSince.keys.retainAll(seen)
    }

    fun clear() {
        pilotlessSince.clear()
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.entity.ai.armedAboard
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.world.entity.Entity
import java.util.HashMap
import java.util.UUID

/**
 * Whether a helicopter is fit: flyable and with an armed pilot aboard. Remembers the last verdict per craft
 * so that only changes are logged.
 */
internal class Fitness {
    private val last = HashMap<UUID, Boolean>()

    fun fit(heli: Entity, pilot: Entity?): Boolean {
        val flyable = Helicopters.canFly(heli)
        // No pilot counts as unarmed.
        val armed = pilot != null && pilot.armedAboard(heli)
        val fit = flyable && armed
        // put returns the previous verdict, or null for a craft not seen before, so a first
        // verdict is always logged.
        if (last.put(heli.uuid, fit) != fit) {
            DebugFlags.log(LogGroup.HELI, "{} event=fitness fit={} flyable={} armed={}", heli.uuid, fit, flyable, armed)
        }
        return fit
    }

    /** Forgets every craft not in [vehicles]. */
    fun keep(vehicles: Set<UUID>) {
        // A craft dropped here and seen again later logs its verdict afresh.
        last.keys.removeIf { !vehicles.contains(it) }
    }
}

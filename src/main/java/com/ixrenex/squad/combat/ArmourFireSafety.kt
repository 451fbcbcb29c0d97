/*
 * Refuses a throw or shot when the straight lane from the NPC's eyes to the aim point meets a
 * ground-armour hull, leaving out the vehicle he rides.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** Keeps blasts off armour: no throw or shot along a bearing that crosses a ground vehicle. */
object ArmourFireSafety {
    /** Hulls this close to the lane count as on the bearing. */
    private const val MARGIN = 1.0

    /** Whether the line from [npc]'s eyes to [point] passes a ground vehicle other than his own. */
    fun bearingContainsArmour(npc: NpcEntity, point: Vec3): Boolean {
        val eye = npc.eyePosition
        // The search box spans the lane, grown by the margin plus two blocks. Each hull found is
        // then grown by the margin and tested for holding the point or for being crossed by the
        // segment.
        return Ports.vehicles.within(npc.level(), AABB(eye, point).inflate(MARGIN + 2.0))
            .filter { it !== npc.vehicle && VehicleTargeting.isGroundArmour(it) }
            .any { val hull = it.boundingBox.inflate(MARGIN); hull.contains(point) || hull.clip(eye, point).isPresent }
    }
}

/*
 * Maps the Drones port onto the weapons mod's drone entity. Every call checks the type first, so
 * other entities read as no drone and are left alone.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity
import com.atsuishio.superbwarfare.item.MonitorItem
import com.ixrenex.squad.domain.port.Drones
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3

/** The weapons mod's drones behind the [Drones] port. */
object SbwDrones : Drones {
    override fun isDrone(entity: Entity) = entity is DroneEntity

    /**
     * Piloted means only that a controller UUID is set.
     */
    override fun isPiloted(entity: Entity) = entity is DroneEntity && entity.controller != null

    override fun isMonitor(stack: ItemStack) = stack.item is MonitorItem

    override fun launch(operator: LivingEntity, level: ServerLevel, at: Vec3): Entity? {
        val drone = DroneEntity(DroneEntity.TYPE, level)
        drone.setPos(at)
        drone.controller = operator.uuid
        // The drone has its controller before it enters the level. If addFreshEntity refuses it,
        // null is returned.
        return drone.takeIf { level.addFreshEntity(it) }
    }

    override fun detonate(drone: Entity) {
        (drone as? DroneEntity)?.detonate()
    }
}

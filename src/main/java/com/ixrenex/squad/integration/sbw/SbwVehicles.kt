/*
 * Maps the Vehicles port onto the weapons mod's vehicle base classes. Every query casts first and
 * falls back for other entities: no seats, empty seating, seat -1, health fraction 0, unlocked,
 * and unable to aim, fire or give ammo.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.entity.vehicle.base.HelicopterEntity
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity
import com.atsuishio.superbwarfare.entity.vehicle.base.WeaponVehicleEntity
import com.ixrenex.squad.domain.port.Vehicles
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** The weapons mod's vehicles behind the [Vehicles] port. */
object SbwVehicles : Vehicles {
    override fun isVehicle(entity: Entity) = entity is VehicleEntity

    override fun isHelicopter(entity: Entity) = entity is HelicopterEntity

    override fun hasTurret(vehicle: Entity) = vehicle is WeaponVehicleEntity

    /**
     * A vehicle still alive as an entity but at zero health is not operational.
     */
    override fun isOperational(entity: Entity) = entity is VehicleEntity && entity.isAlive && entity.health > 0f

    override fun within(level: Level, box: AABB, filter: (Entity) -> Boolean): List<Entity> =
        level.getEntitiesOfClass(VehicleEntity::class.java, box) { filter(it) }

    override fun seatCount(vehicle: Entity) = (vehicle as? VehicleEntity)?.maxPassengers ?: 0

    override fun seating(vehicle: Entity): List<Entity?> = (vehicle as? VehicleEntity)?.orderedPassengers ?: emptyList()

    /**
     * SquadRides treats index 0 as the driver's seat. The -1 given for a non-vehicle never matches
     * it.
     */
    override fun seatOf(vehicle: Entity, rider: Entity) = (vehicle as? VehicleEntity)?.getSeatIndex(rider) ?: -1

    override fun healthFraction(vehicle: Entity): Float {
        val v = vehicle as? VehicleEntity ?: return 0f
        // Example: 30 of 120 health gives 0.25. Zero max health gives 0 rather than a division by
        // zero.
        return if (v.maxHealth > 0f) v.health / v.maxHealth else 0f
    }

    override fun isLocked(vehicle: Entity) = (vehicle as? VehicleEntity)?.isLocked == true

    /**
     * Aiming is judged from the seat toward the target's eye position.
     */
    override fun canAimAt(vehicle: Entity, gunner: LivingEntity, target: Entity, seat: Int) =
        (vehicle as? VehicleEntity)?.canAim(seat, target.eyePosition) == true

    /**
     * Returns false for a non-vehicle, and otherwise whatever the vehicle's fireTurret reports.
     */
    override fun fireTurret(vehicle: Entity, gunner: LivingEntity, at: Vec3, spread: Double) =
        (vehicle as? VehicleEntity)?.fireTurret(gunner, at, spread) == true

    /** The vehicle's small-arms store serves every gun alike. */
    override fun takeSmallArmsAmmo(vehicle: Entity, weapon: ItemStack, rounds: Int) =
        (vehicle as? VehicleEntity)?.takeSmallArmsAmmo(rounds) ?: 0
}

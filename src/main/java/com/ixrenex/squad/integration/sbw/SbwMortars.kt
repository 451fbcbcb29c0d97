/*
 * Maps the Mortars port onto the weapons mod's mortar entity. Every call casts to MortarEntity
 * first, so any other entity reads as unloaded, not firing and not aimed, and the commands do
 * nothing to it.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity
import com.ixrenex.squad.domain.port.Mortars
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** The weapons mod's mortars behind the [Mortars] port. */
object SbwMortars : Mortars {
    /**
     * Only MortarEntity instances inside box are fetched, and filter then narrows them.
     */
    override fun within(level: Level, box: AABB, filter: (Entity) -> Boolean): List<Entity> =
        level.getEntitiesOfClass(MortarEntity::class.java, box) { filter(it) }

    override fun hasShell(mortar: Entity) = (mortar as? MortarEntity)?.isLoaded == true

    override fun isFiring(mortar: Entity) = (mortar as? MortarEntity)?.isFiring == true

    override fun loadShell(mortar: Entity) {
        (mortar as? MortarEntity)?.loadShell()
    }

    /**
     * True only when a mortar reports that it took the aim.
     */
    override fun aim(tube: Entity, at: Vec3) = (tube as? MortarEntity)?.aimAt(at) == true

    /** Unlinks the spotter's artillery indicator, so the tube answers only to its crew. */
    override fun takeControl(mortar: Entity) {
        (mortar as? MortarEntity)?.linkedPlayer = null
    }

    override fun isShell(entity: Entity?) = entity is MortarShellEntity
}

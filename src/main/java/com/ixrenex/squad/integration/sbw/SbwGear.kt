/*
 * Treats a patient with one flat heal of DRESSING_HEALTH, whatever his maximum health.
 */
package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Gear
import net.minecraft.world.entity.LivingEntity

/** The weapons mod's gear behind the [Gear] port. */
object SbwGear : Gear {
    /** Health one dressing restores. */
    private const val DRESSING_HEALTH = 6.0f

    override fun treat(patient: LivingEntity) {
        patient.heal(DRESSING_HEALTH)
    }
}

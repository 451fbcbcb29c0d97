/*
 * Gives each soldier class its fighting distances, pace and primary reserve, and derives from the
 * fire distance whether the class counts as ranged or melee. Both thresholds are inclusive, and
 * LONG_RANGE lies above CLOSE_RANGE, so a class may be neither but never both. canonical folds the
 * two mortar hands into MORTAR, and startingRounds gives a pistol its own load and any other
 * weapon the class's reserve.
 */
package com.ixrenex.squad.npc

import com.ixrenex.squad.combat.SidearmKit
import net.minecraft.resources.ResourceLocation

/**
 * The soldier's class: what he carries and which duties the squad gives him. [assaultDistance] is
 * how close he closes on an enemy, [maxFireDistance] how far he fires his primary, [speedMultiplier]
 * his walking pace against a rifleman's, and [rounds] the reserve his primary starts with.
 */
enum class NpcClass(
    val assaultDistance: Double,
    val maxFireDistance: Double,
    val speedMultiplier: Double,
    private val rounds: Int,
) {
    /**
     * With the thresholds below, SCOUT, SNIPER, MACHINE_GUNNER and HELICOPTER_GUNNER are ranged,
     * SHOTGUNNER is melee, and classes firing 48 to 64 are neither.
     */
    RIFLEMAN(20.0, 64.0, 1.0, 180),
    SCOUT(32.0, 80.0, 1.1, 120),
    SNIPER(48.0, 160.0, 0.9, 60),
    MEDIC(24.0, 48.0, 1.0, 120),
    GRENADIER(20.0, 56.0, 0.9, 90),
    SHOTGUNNER(8.0, 24.0, 1.0, 64),
    MACHINE_GUNNER(28.0, 80.0, 0.8, 400),
    MORTAR(32.0, 64.0, 0.9, 90),
    /**
     * Both mortar variants repeat MORTAR's values, and canonical maps them back to MORTAR.
     */
    MORTAR_LOADER(32.0, 64.0, 0.9, 90),
    MORTAR_OPERATOR(32.0, 64.0, 0.9, 90),
    DRONE_OPERATOR(32.0, 64.0, 1.0, 90),
    TANK_CREW(24.0, 48.0, 1.0, 90),
    HELICOPTER_PILOT(24.0, 48.0, 1.0, 90),
    HELICOPTER_GUNNER(24.0, 96.0, 1.0, 90);

    /** The class a variant belongs to: both mortar hands are mortar men. */
    val canonical: NpcClass
        get() = if (this == MORTAR_LOADER || this == MORTAR_OPERATOR) MORTAR else this

    /** A long-range shooter, who keeps out of a close assault. */
    val ranged: Boolean
        get() = maxFireDistance >= LONG_RANGE

    /** A close-quarters fighter, who leads a close assault. */
    val melee: Boolean
        get() = maxFireDistance <= CLOSE_RANGE

    /** The rounds [weapon] starts with: a pistol its own load ([SidearmKit.startingRounds]), the class's primary the class's load. */
    fun startingRounds(weapon: ResourceLocation?): Int =
        if (weapon != null && SidearmKit.isPistol(weapon)) SidearmKit.startingRounds(weapon) else rounds

    private companion object {
        /**
         * Inclusive, so a fire distance of exactly 80 counts as ranged.
         */
        const val LONG_RANGE = 80.0
        /**
         * Inclusive, so exactly 32 counts as melee, and anything from 33 up to 79 is neither.
         */
        const val CLOSE_RANGE = 32.0
    }
}

/*
 * On each tick, man claims the VEHICLE activity once, checks that his seat can bear on the target,
 * turns his look to it and fires with a spread widened by rank. release returns the claim, and the
 * manning flag keeps claim and release paired.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.TurretGunnerAccuracy
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * A gunner's hands on the turret of the vehicle he rides, a door gunner's or a gun's on the ground: [man] holds
 * his seat's fire and look for the turret and keeps it on the enemy he has in his sights (or the [target] given),
 * firing at him, while the weapon can be brought to bear on him; [release] lets go of the turret.
 */
internal class TurretHand(private val npc: NpcEntity) : PlanExecutor {
    private var manning = false

    /** One tick at the turret; whether it bears on a target. Off the vehicle he lets go. */
    fun man(target: LivingEntity? = npc.target?.takeIf { it.isAlive && npc.isEnemy(it) }): Boolean {
        // Off any vehicle, the claim is returned before false is reported.
        val aircraft = npc.vehicle ?: return false.also { release() }
        if (!manning) {
            npc.claim(NpcActivity.VEHICLE, this)
            manning = true
        }
        // The claim stays in place with no target; only release or leaving the vehicle gives it
        // back.
        if (target == null) return false
        if (!Ports.vehicles.canAimAt(aircraft, npc, target, Ports.vehicles.seatOf(aircraft, npc))) return false
        npc.lookControl.setLookAt(target.x, target.eyeY, target.z)
        val spread = TurretGunnerAccuracy.spread(TURRET_SPREAD, npc.rank)
        // lastShotTick moves only when the port reports a shot fired.
        if (Ports.vehicles.fireTurret(aircraft, npc, target.eyePosition, spread)) npc.lastShotTick = npc.tickCount
        return true
    }

    fun release() {
        if (manning) npc.release(NpcActivity.VEHICLE, this)
        manning = false
    }

    private companion object {
        /** The door gun's own spread, before his rank widens it ([TurretGunnerAccuracy]). */
        const val TURRET_SPREAD = 1.0
    }
}

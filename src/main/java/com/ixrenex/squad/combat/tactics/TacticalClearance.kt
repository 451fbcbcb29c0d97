/*
 * Tests candidate points and paths against remembered enemy contacts. Only contacts seen within
 * the last 200 ticks count as threats, and each test is delegated to CombatPositionSafety with the
 * full threat list. The role overloads take their clearance distance from the NPC class.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

object TacticalClearance {
    private const val CONTACT_MEMORY_TICKS = 200

    fun threats(view: TacticalSnapshot) =
        view.contacts.filter { view.now - it.seenAt <= CONTACT_MEMORY_TICKS }.map { it.position }

    fun permitsPosition(role: NpcClass, origin: Vec3, point: Vec3, view: TacticalSnapshot) =
        permitsPosition(CombatPositionSafety.clearance(role), origin, point, view)

    /**
     * A point must pass against every threat; with no recent contacts, all returns true.
     */
    fun permitsPosition(clearance: Double, origin: Vec3, point: Vec3, view: TacticalSnapshot, step: Double = 0.0) =
        threats(view).all { CombatPositionSafety.permits(origin, point, it, clearance, step) }

    fun permitsPath(role: NpcClass, origin: Vec3, path: Path, view: TacticalSnapshot) =
        permitsPath(CombatPositionSafety.clearance(role), origin, path, view)

    fun permitsPath(clearance: Double, origin: Vec3, path: Path, view: TacticalSnapshot, step: Double = 0.0) =
        CombatPositionSafety.permitsPath(origin, path, threats(view), clearance, step)
}

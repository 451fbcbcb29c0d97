/*
 * Holds the hooks a post search consults for each candidate. Each hook has a permissive default,
 * so an implementation overrides only the rules it changes. The default score is simply the number
 * of threats that see the point.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.world.phys.Vec3

/** How a post search scores and filters candidates; every rule has a plain default. */
interface TacticalPositionPolicy {
    /** Extra cost of [point] seen by [exposure] threats; lower is better. */
    fun score(view: TacticalSnapshot, task: TacticalTask, point: Vec3, exposure: Int): Double = exposure.toDouble()

    /** Whether only posts hidden from every threat will do. */
    fun requiresShelter(view: TacticalSnapshot, task: TacticalTask): Boolean = false

    /**
     * Defaults to the role's clearance from CombatPositionSafety.
     */
    fun clearance(role: NpcClass): Double = CombatPositionSafety.clearance(role)

    /** How much closer than he stands a member may step inside the clearance. */
    fun coverStep(task: TacticalTask): Double = 0.0

    /**
     * The default accepts every grounded probe. localAnchor is the fire post being recovered, else
     * the search's local centre.
     */
    fun candidate(view: TacticalSnapshot, task: TacticalTask, point: Vec3, localAnchor: Vec3): Boolean = true

    /**
     * A per-point veto checked after clearance, claims and grenades. The default vetoes nothing.
     */
    fun route(view: TacticalSnapshot, point: Vec3): Boolean = true
}

/*
 * Two squad predicates: one limits DEFEND-order positions around home, the other detects when
 * enough engaged members are blocked.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.world.phys.Vec3

internal object TacticalRules {
    fun withinOrder(view: TacticalSnapshot, candidate: Vec3, radius: Double, from: Vec3): Boolean {
        val home = view.home
        return view.order != SquadOrder.DEFEND || home == null ||
            candidate.distanceTo(home) <= radius || candidate.distanceTo(home) <= from.distanceTo(home)
    }

    /**
     * Five engaged need three blocked; two engaged need both.
     */
    fun stalled(blocked: Int, engaged: Int): Boolean =
        engaged >= 2 && blocked >= maxOf(2, (engaged + 1) / 2)
}

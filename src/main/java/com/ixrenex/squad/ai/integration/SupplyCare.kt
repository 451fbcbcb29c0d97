package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity

/**
 * True when the NPC must not be sent off for supplies: it is riding, busy with a role, or holds a
 * vehicle, mortar, drone, dug-in or heal activity.
 */
private fun vetoed(npc: NpcEntity): Boolean =
    npc.isPassenger || npc.busyWithRole()
        || npc.holdsAny(NpcActivity.VEHICLE, NpcActivity.MORTAR_CREW, NpcActivity.DRONE, NpcActivity.DUG_IN, NpcActivity.HEAL)

/** True when a free NPC with a live target holds a gun that is out of ammo. */
private fun empty(npc: NpcEntity): Boolean {
    // Riding or crewing NPCs never count as empty, whatever their target or gun.
    if (npc.isPassenger || npc.holdsAny(NpcActivity.VEHICLE, NpcActivity.MORTAR_CREW, NpcActivity.DRONE)) return false
    val target = npc.target
    if (target == null || !target.isAlive) return false
    val gun = Ports.guns.inHand(npc)
    // No gun in hand counts as not empty. Only a held gun without ammo does.
    return gun != null && !gun.hasAmmo()
}

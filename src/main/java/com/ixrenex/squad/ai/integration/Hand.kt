package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.Noticing
import com.ixrenex.squad.entity.NpcEntity

/**
 * Per-NPC grenade state: the pending aim, the throw count and the
 * cluster scan cadence.
 */
internal class Hand(npc: NpcEntity) {
    val noticing = Noticing("grenade:${npc.uuid}", LogGroup.GRENADE)
    var nextClusterScanTick = 0
    /**
     * This count only grows. It feeds the THROWN fact and the evidence id.
     */
    var thrown = 0
    /**
     * This is null when nothing is pending. Both a throw and a refusal reset it.
     */
    var aim: Aim? = null
}

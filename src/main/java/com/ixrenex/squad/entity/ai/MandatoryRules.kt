package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity

/** Which [MandatoryRule] holds an NPC, read from the owners of his activity claims. */
object MandatoryRules {

    /** May [rule] act on [npc] now: he is alive, no role holds him and no higher rule does. */
    fun may(rule: MandatoryRule, npc: NpcEntity): Boolean =
        npc.isAlive && !npc.busyWithRole() && suspending(npc)?.let { it >= rule } != false

    /** The highest rule whose owner holds one of [npc]'s activities, or null. */
    fun suspending(npc: NpcEntity): MandatoryRule? =
        MandatoryRule.entries.firstOrNull { rule ->
            NpcActivity.entries.any { kind -> npc.holds(kind) { (it as? MandatoryRuleOwner)?.rule == rule } }
        }
}

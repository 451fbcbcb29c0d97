/*
 * Holds a fixed view of one squad at one tick. Its derived views are recomputed on every read:
 * contacts seen in the last 40 ticks, members ready to fight, and the threat origin. The threat
 * origin prefers the latest incoming fire over the highest-priority visible contact, and is null
 * when there is neither.
 */
package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.world.phys.Vec3

/** A squad's combat view at one moment: its members, its contacts, the fire it is under and the ground. */
data class TacticalSnapshot(
    val now: Long,
    val order: SquadOrder?,
    val orderStamp: Int,
    /** The median of the members' positions. */
    val center: Vec3,
    /** The home the squad holds or steps from. */
    val home: Vec3?,
    val members: List<TacticalMember>,
    val contacts: List<TacticalContact>,
    /** Where recent incoming fire came from. */
    val incoming: List<Vec3>,
    /** A grenade threatens a member, or one is evading one. */
    val grenade: Boolean,
    val narrow: Boolean,
    val open: Boolean,
    val stalled: Boolean,
    val peakStrength: Int,
    val hasPatrolRoute: Boolean,
    val closeContact: Boolean,
) {
    /** Contacts seen within the last two seconds. */
    val visible: List<TacticalContact>
        get() = contacts.filter { now - it.seenAt < VISIBLE_TICKS }

    /** Members able to fight. */
    val fighting: List<TacticalMember>
        get() = members.filter { it.ready }

    /** Where the threat comes from: the latest incoming fire, else the foremost fresh contact. */
    val threatOrigin: Vec3?
        get() = incoming.lastOrNull() ?: visible.maxByOrNull { it.priority }?.position

    private companion object {
        /**
         * 40 ticks is two seconds at 20 ticks per second. A contact seen exactly 40 ticks ago is
         * no longer visible.
         */
        const val VISIBLE_TICKS = 40
    }
}

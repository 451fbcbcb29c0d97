package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/**
 * Attack roles by member id: who is driving on which point ([assault]) and who is
 * [clearing] which point.
 */
data class AttackRoles(
    val assault: Map<UUID, Point3> = emptyMap(),
    val clearing: Map<UUID, Point3> = emptyMap(),
    /** Member → the post it closes from and the enemy position it closes on. */
    val closing: Map<UUID, ClosingPost> = emptyMap(),

    /** Covering member → the members it covers. */
    val covers: Map<UUID, Set<UUID>> = emptyMap(),

    /** Members held out of the attack. */
    val holding: Set<UUID> = emptySet(),
) {
    /**
     * Shared empty value: no member has a role, since every map and the holding set default to
     * empty.
     */
    companion object {
        val NONE = AttackRoles()
    }
}

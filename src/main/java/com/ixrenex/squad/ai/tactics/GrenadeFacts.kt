package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

/**
 * Blackboard fact keys for grenade intent.
 */
object GrenadeFacts {
    /** Why a grenade is currently called for. */
    val DUE: FactKey<GrenadeReason> =
        FactKey("grenade.due", GrenadeReason::class.java)

    /** Grenades thrown. */
    val THROWN: FactKey<Int> =
        FactKey("grenade.thrown", Int::class.javaObjectType)
}

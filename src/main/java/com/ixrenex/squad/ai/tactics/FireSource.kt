/*
 * Five named origins for fire, with no behavior attached in this code.
 */
package com.ixrenex.squad.ai.tactics

enum class FireSource {
    ORDER_BARRAGE,

    ATTACK_PREPARATION,

    COMMANDED,

    OWN_SIGHTING,

    FACTION_SIGHTING,
}

/*
 * Lists the factions with a flag for a green uniform; BLUE is the fallback DEFAULT.
 */
package com.ixrenex.squad.npc

/** The sides a squad fights for; a scoreboard team of the same name marks its members. */
enum class SquadFaction(val greenUniform: Boolean) {
    BLUE(false),
    RED(false),
    GREEN(true),
    YELLOW(false);

    companion object {
        val DEFAULT = BLUE
    }
}

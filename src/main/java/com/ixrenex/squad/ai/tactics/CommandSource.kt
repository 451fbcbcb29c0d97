package com.ixrenex.squad.ai.tactics

/** Where a standing order came from. */
enum class CommandSource {
    /** The player's order. */
    PLAYER,

    /** An order the squad's own AI issued. */
    AUTONOMOUS
}

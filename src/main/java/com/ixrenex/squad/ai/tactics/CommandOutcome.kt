package com.ixrenex.squad.ai.tactics

/** Where a standing order stands. */
enum class CommandOutcome {
    /** Still in force. */
    ACTIVE,
    /** Carried out. */
    COMPLETED,
    /** No longer in force without having been carried out. */
    FAILED
}

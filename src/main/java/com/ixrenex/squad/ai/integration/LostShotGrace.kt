package com.ixrenex.squad.ai.integration

/**
 * The shared return-sight grace for lost-shot tactics.
 */
object LostShotGrace {
    /** Recheck interval, in ticks, for a lost shot. */
    const val RECHECK_TICKS = 30

    /** Ticks after a shot's loss before the grace is granted. */
    const val SECOND_LOOK_WINDOW = 70

    /** True when no loss is recorded (`null`) or the loss is older than [SECOND_LOOK_WINDOW]. */
    fun grants(lostAt: Int?, clock: Int): Boolean =
        lostAt == null || clock - lostAt > SECOND_LOOK_WINDOW
}

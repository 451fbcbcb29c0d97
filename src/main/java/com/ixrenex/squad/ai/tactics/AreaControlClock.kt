package com.ixrenex.squad.ai.tactics

/**
 * Convert sighted-safe observations into control only after the same safe zone has
 * been seen twice. The first sighting establishes custody; the second proves that the
 * area remains safe across time rather than one lucky observation.
 */
class AreaControlClock(
    private val duration: Long = 30L * 20L,
    /** Gaps between observations longer than this do not count as control time. */
    private val maximumObservationGap: Long = 20L,
) {
    var swept = false; private set
    private var previousSafe: Long? = null
    var heldTicks: Long = 0L; private set

    init {
        require(duration > 0L && maximumObservationGap > 0L)
    }

    val completed: Boolean
        get() = heldTicks >= duration

    fun observe(
        now: Long,
        occupied: Boolean,
        sighted: Boolean,
        cleared: Boolean,
        threat: Boolean,
    ): Boolean {
        // A sweep survives until a threat appears or the area empties. Regaining it needs both
        // sighted and cleared.
        if (threat || !occupied) swept = false
        else if (sighted && cleared) swept = true

        // A threat discards all accumulated control, which must then build up again from zero.
        if (threat) {
            heldTicks = 0L
            previousSafe = null
        } else if (swept && cleared) {
            // The first safe observation only records the time. Time accrues from the second: safe
            // at 100 then 110 adds 10. With the default gap, 100 then 130 adds nothing but
            // restarts from 130.
            previousSafe?.let { prior ->
                require(now >= prior)
                val observed = now - prior
                if (observed <= maximumObservationGap) heldTicks += observed
            }
            previousSafe = now
        } else {
            // An unsafe observation without a threat keeps heldTicks but breaks the chain.
            previousSafe = null
        }
        return completed
    }
}

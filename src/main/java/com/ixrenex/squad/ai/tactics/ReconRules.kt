package com.ixrenex.squad.ai.tactics

/** Small judgement calls for the recon state machine. */
object ReconRules {
    /** Who the scout is working with. */
    enum class Company { ALONE, INFANTRY, SUPPORT }

    /**
     * Whether the scout holds fire. Alone, it opens fire once it has found the enemy and
     * reported; with infantry, during an assault; otherwise once it has been discovered.
     */
    fun holdsFire(
        company: Company,
        foundEnemy: Boolean,
        discovered: Boolean,
        reported: Boolean,
        assault: Boolean = false,
    ): Boolean = when {
        // Rules are checked in order. Alone, fire opens only once both found and reported;
        // otherwise discovery decides.
        company == Company.ALONE && foundEnemy && reported -> false
        // An assault frees infantry to fire even while undiscovered.
        company == Company.INFANTRY && assault -> false
        else -> !discovered
    }

    /**
     * Whether the scout keeps its post: while holding fire, or with infantry while
     * undiscovered and not assaulting.
     */
    fun keepsPost(
        company: Company,
        holdsFire: Boolean,
        discovered: Boolean,
        assault: Boolean,
    ): Boolean = holdsFire ||
        (company == Company.INFANTRY && !discovered && !assault)

    /**
     * Whether the scout falls back: never with infantry, and alone not when attacking
     * after having seen the enemy.
     */
    fun retreats(company: Company, attack: Boolean, sawEnemy: Boolean): Boolean =
        company != Company.INFANTRY && (company != Company.ALONE || !attack || !sawEnemy)

    /**
     * Whether to wait for the scout's report: while it is hidden, has not reported and
     * nothing is engaged, for up to [INTEL_CAP_TICKS] after the order and [INTEL_WAIT_TICKS]
     * after it took its post.
     */
    fun awaitsIntel(
        sinceOrder: Long,
        sincePost: Long?,
        reconHidden: Boolean,
        reported: Boolean,
        engaged: Boolean,
    ): Boolean = reconHidden && !reported && !engaged &&
        sinceOrder < INTEL_CAP_TICKS && (sincePost ?: 0L) < INTEL_WAIT_TICKS

    /** Water crossing detector: true once [CROSSING_MIN] consecutive cells are wet. */
    fun waterBetween(wet: List<Boolean>): Boolean {
        var run = 0
        for (cell in wet) {
            // A dry cell resets the run. Wet, wet, wet, dry, wet gives false with CROSSING_MIN 4.
            run = if (cell) run + 1 else 0
            if (run >= CROSSING_MIN) return true
        }
        return false
    }

    /** Infantry hold fire while holding short, unless under fire. */
    fun infantryHoldsFire(holdingShort: Boolean, underFire: Boolean): Boolean =
        holdingShort && !underFire

    /** Firing is allowed when not holding fire, or when the target is closer than [CLOSE]. */
    fun mayFire(holds: Boolean, distance: Double): Boolean =
        !holds || distance < CLOSE

    /** Consecutive wet cells that make a water crossing. */
    const val CROSSING_MIN = 4

    /**
     * Strictly closer: at exactly 5 a scout holding fire still holds.
     */
    const val CLOSE = 5.0

    /** How long after taking its post the scout's report is waited for. */
    const val INTEL_WAIT_TICKS = 20L * 60

    /** How long after the order the scout's report is waited for at most. */
    const val INTEL_CAP_TICKS = 20L * 60 * 5
}

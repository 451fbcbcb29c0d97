package com.ixrenex.squad.ai.tactics

import kotlin.math.max

/**
 * The attack's momentum: does the assault roll, or does the squad stay deployed?
 *
 * On occupied ground that is not being lost, the phase is CLEAR while threats remain nearby and ASSAULT
 * otherwise. DEPLOY moves to ASSAULT once contact has gone quiet, or once the attack is assaultable and
 * no preparation is pending. ASSAULT and CLEAR fall back to DEPLOY while the attack is losing.
 */
enum class AttackPhase {
    DEPLOY,
    ASSAULT,
    CLEAR,
    ;

    /**
     * Observations feeding [next].
     *
     * @param aborted an earlier assault on this objective was given up
     * @param sectorsHeld every assigned entry sector is secured
     * @param preparing a preparation of the position is under way
     * @param estimatedDefenders current best estimate of the garrison's size
     */
    data class Inputs(
        val readyShooters: Int,
        val enemiesAtObjective: Int,
        val peakEnemiesAtObjective: Int,
        val ticksSinceContact: Long,
        val ticksEngaged: Long,
        val ticksSinceIncoming: Long,
        val occupied: Boolean,
        val threatsNearby: Int,
        val aborted: Boolean = false,
        val peakThreatsNearby: Int = threatsNearby,
        val sectorsHeld: Boolean = true,
        val preparing: Boolean = false,
        val estimatedDefenders: Int = enemiesAtObjective,
        val defenceFired: Boolean = true,
    )

    fun next(inputs: Inputs): AttackPhase {
        /**
         * Once quiet, losing is always false. DEPLOY then always advances, and ASSAULT or CLEAR
         * never fall back.
         */
        val quiet = inputs.ticksSinceContact >= QUIET_TICKS
        // Being outgunned only counts while contact is recent.
        val losing = !quiet && inputs.readyShooters < ABORT_RATIO * inputs.enemiesAtObjective
        /**
         * Occupied ground that is not being lost decides the phase outright, whatever the current
         * phase. So DEPLOY can jump straight to CLEAR.
         */
        if (inputs.occupied && !losing) {
            return if (inputs.threatsNearby > 0) CLEAR else ASSAULT
        }
        return when (this) {
            // With 5 shooters against 4 enemies, 5 < 6, so the attack is losing and drops to
            // DEPLOY.
            CLEAR -> if (losing) DEPLOY else if (inputs.threatsNearby > 0) CLEAR else ASSAULT
            // ASSAULT reaches CLEAR only through the occupied check above.
            ASSAULT -> if (losing) DEPLOY else ASSAULT
            // Quiet ends the deployment; otherwise wait until assaultable and no preparation is pending.
            DEPLOY -> if (!quiet && (!assaultable(inputs) || awaitsPreparation(inputs))) DEPLOY else ASSAULT
        }
    }

    companion object {
        /** Ready shooters needed per defender for superiority. */
        const val ASSAULT_RATIO = 2.0

        /** Below this many ready shooters per enemy at the objective, the attack is losing. */
        const val ABORT_RATIO = 1.5

        /** ~10s without contact counts as quiet. */
        const val QUIET_TICKS = 200L

        /** Minimum engagement before the defence can count as suppressed. */
        const val ENGAGE_TICKS = 400L

        /** Ticks without incoming fire before the defence can count as suppressed. */
        const val SILENT_TICKS = 300L

        /** Engagement length after which a defence that never fired counts as suppressed. */
        const val UNAWARE_ENGAGE_TICKS = 600L

        /** Radius of the objective area. */
        const val OBJECTIVE_RADIUS = 48.0

        /** Engagement length after which the entry sectors no longer need to be held. */
        const val SECTOR_LIMIT_TICKS = 1200L

        /** Ratio and engagement length at which the assault goes in without suppression. */
        const val OVERWHELMING_RATIO = 3.0
        const val OVERWHELMING_ENGAGE_TICKS = 800L

        /** Longest engagement during which a preparation keeps the squad deployed. */
        const val PREPARATION_LIMIT_TICKS = 1200L

        /** Ticks without incoming fire before a preparation keeps the squad deployed. */
        const val PREPARATION_FIRE_TICKS = 100L

        /**
         * A preparation holds the squad only while incoming fire has been silent for at least 100
         * ticks. Recent incoming fire lets the assault go even mid-preparation.
         */
        private fun awaitsPreparation(inputs: Inputs): Boolean =
            inputs.preparing && inputs.ticksEngaged < PREPARATION_LIMIT_TICKS &&
                inputs.ticksSinceIncoming >= PREPARATION_FIRE_TICKS

        /**
         * With 3 enemies seen but 5 estimated, superiority needs 10 ready shooters.
         */
        private fun superior(inputs: Inputs): Boolean =
            inputs.readyShooters >= ASSAULT_RATIO * strength(inputs)

        private fun strength(inputs: Inputs): Int =
            max(inputs.enemiesAtObjective, inputs.estimatedDefenders)

        /**
         * This bypasses suppression, but assaultable still requires the flanks.
         */
        private fun overwhelming(inputs: Inputs): Boolean =
            inputs.ticksEngaged >= OVERWHELMING_ENGAGE_TICKS &&
                inputs.readyShooters >= OVERWHELMING_RATIO * strength(inputs)

        /** Has the defence been suppressed long enough for an assault? */
        private fun suppressed(inputs: Inputs): Boolean {
            if (inputs.ticksEngaged < ENGAGE_TICKS) return false
            // A defence already halved counts as suppressed outright.
            if (thinned(inputs)) return true
            // Aborted blocks only the silence route below. A thinned defence still counts as
            // suppressed.
            if (inputs.aborted) return false
            // Otherwise incoming fire must have stopped, and the defence must have fired at all or the
            // engagement must have run long.
            if (inputs.ticksSinceIncoming < SILENT_TICKS) return false
            // A defence that never fired needs 600 engaged ticks rather than 400.
            return inputs.defenceFired || inputs.ticksEngaged >= UNAWARE_ENGAGE_TICKS
        }

        /**
         * Both counts must be at most half their peaks. For example, 3 now against a peak of 6
         * counts. With the default peakThreatsNearby, threats pass only when none remain.
         */
        private fun thinned(inputs: Inputs): Boolean =
            inputs.enemiesAtObjective * 2 <= inputs.peakEnemiesAtObjective &&
                inputs.threatsNearby * 2 <= inputs.peakThreatsNearby

        private fun assaultable(inputs: Inputs): Boolean =
            ((superior(inputs) && suppressed(inputs)) || overwhelming(inputs)) && flanksIn(inputs)

        /** The entry sectors are held, or the engagement has run past the sector limit. */
        private fun flanksIn(inputs: Inputs): Boolean =
            inputs.sectorsHeld || inputs.ticksEngaged >= SECTOR_LIMIT_TICKS
    }
}

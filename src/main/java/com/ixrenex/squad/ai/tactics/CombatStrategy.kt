package com.ixrenex.squad.ai.tactics

/**
 * How an engaged squad fights. Each strategy maps to the [SquadStrategy] rules it applies.
 */
enum class CombatStrategy(val rules: SquadStrategy) {
    /**
     * Entry order fixes ordinal(), so reordering changes ordinal-based comparisons or storage.
     */
    ADVANCE(Advance),
    HOLD(Hold),
    GAIN_HEIGHT(GainHeight),
    WITHDRAW(Withdraw),
    BOUND_OVERWATCH(BoundingOverwatch),
    REGROUP(Regroup)
}

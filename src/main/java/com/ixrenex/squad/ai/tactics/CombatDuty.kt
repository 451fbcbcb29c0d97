package com.ixrenex.squad.ai.tactics

/**
 * What a squad is doing *within* an operation, and the movement and fire behaviour that
 * goes with it.
 */
enum class CombatDuty(
    val advancing: Boolean = false,
    val watching: Boolean = false,
    val commandsMovement: Boolean = true,
    val coverUnderFire: Boolean = false,
    val shelterUnderFire: Boolean = false,
    val heightPost: Boolean = false,
) {
    FIRE(shelterUnderFire = true),

    /** Advancing, taking cover and shelter when under fire. */
    MOVE(advancing = true, coverUnderFire = true, shelterUnderFire = true),

    REAR_GUARD(watching = true),

    /**
     * OBSERVE is the only duty that takes a height post.
     */
    OBSERVE(watching = true, heightPost = true),
    SEARCH(advancing = true, watching = true),

    /** The only duty that does not command movement. */
    FOLLOW_ORDER(commandsMovement = false),

    TAKE_COVER;

    /**
     * Only TAKE_COVER holds back; it sets no flag, so it commands movement but neither advances
     * nor watches.
     */
    val holdsBack: Boolean get() = this == TAKE_COVER
}

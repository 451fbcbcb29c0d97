package com.ixrenex.squad.entity

/**
 * What a bot is doing, declared by the [Cap]s it holds and reserved for a window through
 * [NpcActivities.claim]. Where several live claims hold the same cap, the activity declared later
 * here wins.
 */
enum class NpcActivity(val holds: Set<Cap>) {
    /** Following a direct order. Claims the feet. */
    ORDER(setOf(Cap.FEET)),
    /** Following a tactic. Claims the feet. */
    TACTIC(setOf(Cap.FEET)),
    /** Resupplying. Claims the feet. */
    RESUPPLY(setOf(Cap.FEET)),
    /** Healing. Claims the feet, fire and look. */
    HEAL(setOf(Cap.FEET, Cap.FIRE, Cap.LOOK)),
    /** Taking cover. Claims the feet and fire. */
    COVER(setOf(Cap.FEET, Cap.FIRE)),
    /** Peeking. Claims the feet. */
    PEEK(setOf(Cap.FEET)),
    /** Dug in at a position. Claims the feet; excludes [VEHICLE]. */
    DUG_IN(setOf(Cap.FEET)),
    /** On an errand for the mortar. Claims the feet. */
    MORTAR_ERRAND(setOf(Cap.FEET)),
    /** Carrying the mortar. Claims the feet. */
    CARRYING_MORTAR(setOf(Cap.FEET)),
    /** Acting against drones. Claims the feet, fire and look. */
    ANTI_DRONE(setOf(Cap.FEET, Cap.FIRE, Cap.LOOK)),
    /** Evading. Claims the feet and fire. */
    EVADE(setOf(Cap.FEET, Cap.FIRE)),
    /** Piloting a drone. Claims the feet, fire and look. */
    DRONE(setOf(Cap.FEET, Cap.FIRE, Cap.LOOK)),
    /** Crewing a mortar. Claims the feet, fire and look. */
    MORTAR_CREW(setOf(Cap.FEET, Cap.FIRE, Cap.LOOK)),
    /** Taking a seat. Claims the feet. */
    SEAT(setOf(Cap.FEET)),
    /** In a vehicle. Claims the feet, fire and look. */
    VEHICLE(setOf(Cap.FEET, Cap.FIRE, Cap.LOOK)),
}

/*
 * Declaration order is the priority. Comparing rules compares ordinals, so no rule outranks
 * SELF_TREAT and every rule outranks BLIND_RETURN_FIRE.
 */
package com.ixrenex.squad.entity.ai

/**
 * A rule that takes an NPC out of his squad's plan until it is met, in order of priority: an
 * earlier rule outranks a later one.
 */
enum class MandatoryRule {
    SELF_TREAT,
    MEDIC_HELP,
    OUT_OF_AMMO,
    RESUPPLY,
    BLIND_RETURN_FIRE;

    /** The name used in traces. */
    val id: String get() = name.lowercase()
}

/** A claim owner acting for a [MandatoryRule]. */
interface MandatoryRuleOwner {
    val rule: MandatoryRule
}

/*
 * Defines the typed fact keys for armour planning; each pairs a dotted "armour." name with the
 * Java class of the value stored under it.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

object ArmourFacts {
    val CONTACT = FactKey("armour.contact", ArmourContact::class.java)
    /**
     * javaObjectType supplies the boxed java.lang.Boolean and java.lang.Integer classes, not the
     * primitive ones.
     */
    val LOADED = FactKey("armour.loaded", Boolean::class.javaObjectType)
    val COMMITMENT = FactKey("armour.commitment", ArmourCommitment::class.java)
    val RETURN_DUE = FactKey("armour.return_due", Boolean::class.javaObjectType)
    val SORTIE_ALLOWED = FactKey("armour.sortie_allowed", Boolean::class.javaObjectType)
    /**
     * Same Int type as ArmourCommitment.baseCycle.
     */
    val CYCLE = FactKey("armour.cycle", Int::class.javaObjectType)
    val COVER_FAILED = FactKey("armour.cover_failed", Boolean::class.javaObjectType)
    val ESCAPE_FAILED = FactKey("armour.escape_failed", Boolean::class.javaObjectType)
    val SORTIE_READY = FactKey("armour.sortie_ready", Boolean::class.javaObjectType)
    val SORTIE_LAUNCHER = FactKey("armour.sortie_launcher", Boolean::class.javaObjectType)
    val EXPOSED = FactKey("armour.exposed", Boolean::class.javaObjectType)
    /**
     * Same ArmourContact type as CONTACT, under a separate name.
     */
    val RELEVANT = FactKey("armour.relevant", ArmourContact::class.java)
    val HIDDEN = FactKey("armour.hidden", Boolean::class.javaObjectType)
    val SHELTERED = FactKey("armour.sheltered", Boolean::class.javaObjectType)
}

/*
 * Keeps the settings in force behind an interface, so the rules read thresholds without knowing
 * where they come from; reading current before it is assigned throws.
 */
package com.ixrenex.squad.config

/** The server settings that the rules read, apart from where they are loaded from. */
interface SquadSettings {
    /** Experience needed for each rank, one entry per NpcRank in enum order. */
    fun experienceThresholds(): List<Int>
}

/** Holds the settings in force; the entry point assigns it before anything reads it. */
object Settings {
    lateinit var current: SquadSettings
}

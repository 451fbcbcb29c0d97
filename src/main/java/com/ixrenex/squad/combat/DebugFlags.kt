/*
 * Holds the debug switches that the combat code reads. The set of log groups is filled once from a
 * JVM property when the object loads, and the two volatile toggles sit beside it. log formats and
 * prints its message only when its group is on.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.ModIdentity
import java.util.EnumSet

/**
 * Debug switches: which log groups print, whether firing spots are marked, and a map that shows every
 * side. The groups start from the JVM property `ixrenex.debug`: group names separated by commas, or
 * `all`; none print without it.
 */
object DebugFlags {
    /** The log groups that print. */
    val groups: MutableSet<LogGroup> = EnumSet.noneOf(LogGroup::class.java).apply {
        // An unset property gives an empty string. Names are trimmed and upper-cased, so "
        // hearing, path" turns on HEARING and PATH, and unknown names are ignored.
        val named = System.getProperty("ixrenex.debug").orEmpty().split(',').map { it.trim().uppercase() }
        addAll(LogGroup.entries.filter { "ALL" in named || it.name in named })
    }

    @Volatile
    var markersEnabled = false

    @Volatile
    var mapShowsAll = false

    fun on(group: LogGroup): Boolean = group in groups

    /** Logs a message of [group] through the mod's logger, with `{}` placeholders, when the group is on. */
    fun log(group: LogGroup, message: String, vararg args: Any?) {
        // The group fills the first placeholder, ahead of the caller's arguments.
        if (on(group)) ModIdentity.LOGGER.info("[{}] $message", group, *args)
    }
}

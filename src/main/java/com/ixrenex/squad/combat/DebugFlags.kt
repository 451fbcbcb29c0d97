package com.ixrenex.squad.combat

import com.ixrenex.squad.ModIdentity
import java.util.EnumSet

/** Debug switches: which log groups print, whether firing spots are marked, and a map that shows every side. */
object DebugFlags {
    /** The log groups that print; all off by default. */
    val groups: MutableSet<LogGroup> = EnumSet.noneOf(LogGroup::class.java)

    @Volatile
    var markersEnabled = false

    @Volatile
    var mapShowsAll = false

    fun on(group: LogGroup): Boolean = group in groups

    /** Logs a message of [group] through the mod's logger, with `{}` placeholders, when the group is on. */
    fun log(group: LogGroup, message: String, vararg args: Any?) {
        if (on(group)) ModIdentity.LOGGER.info("[{}] $message", group, *args)
    }
}

/*
 * Builds the NeoForge server config spec with a single list of rank experience thresholds and
 * serves that list to the rules through the SquadSettings interface.
 */
package com.ixrenex.squad.config

import net.neoforged.neoforge.common.ModConfigSpec

/** The server config: its spec, registered by the entry point, and the values read through [Settings]. */
object SquadConfig : SquadSettings {
    private val BUILDER = ModConfigSpec.Builder()

    private val EXPERIENCE_THRESHOLDS: ModConfigSpec.ConfigValue<List<Int>> = BUILDER
        .comment("Experience needed for each rank: recruit, regular, veteran, elite")
        .defineList("experienceThresholds", listOf(0, 100, 300, 700)) { it is Int && it >= 0 }

    val SPEC: ModConfigSpec = BUILDER.build()

    /**
     * Reads the config value on each call rather than caching it here.
     */
    override fun experienceThresholds(): List<Int> = EXPERIENCE_THRESHOLDS.get()
}

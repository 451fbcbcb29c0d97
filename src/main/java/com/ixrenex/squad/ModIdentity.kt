package com.ixrenex.squad

import net.minecraft.resources.ResourceLocation

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Static mod id + logger + [ResourceLocation] factory shared by every subsystem. */
object ModIdentity {
    const val MODID = "ixrenex"

    /**
     * Named after the mod id, so every subsystem logs under one shared logger name.
     */
    val LOGGER: Logger = LogManager.getLogger(MODID)

    /** Builds a [ResourceLocation] in the mod's namespace. */
    fun loc(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath(MODID, path)
}

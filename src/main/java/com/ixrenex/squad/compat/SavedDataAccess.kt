/*
 * Fetches named saved data from a dimension's storage, building it with create when absent or with
 * load from a stored tag; the factory's second argument is ignored.
 */
package com.ixrenex.squad.compat

import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.saveddata.SavedData
import net.minecraft.world.level.storage.DimensionDataStorage

/** The saved-data accessor seam: the Factory signature differs across versions. */
object SavedDataAccess {
    fun <T : VersionedSavedData> fetch(
        storage: DimensionDataStorage,
        name: String,
        create: () -> T,
        load: (CompoundTag) -> T,
    ): T {
        val factory = SavedData.Factory<T>(
            { create() },
            { tag, _ -> load(tag) },
            null,
        )
        return storage.computeIfAbsent(factory, name)
    }
}

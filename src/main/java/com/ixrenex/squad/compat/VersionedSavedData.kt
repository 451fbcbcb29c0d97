/*
 * Gives saved data one write hook: the final save hands the tag to writeData and returns that same
 * tag, so subclasses never see the registry lookup.
 */
package com.ixrenex.squad.compat

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.saveddata.SavedData

/**
 * Version seam for saved data's write hook: subclasses write the tag only. Loading goes through
 * the registry-free loader handed to [SavedDataAccess.fetch].
 */
abstract class VersionedSavedData : SavedData() {
    /**
     * Fills the tag that save then returns; anything written elsewhere is lost.
     */
    protected abstract fun writeData(tag: CompoundTag)

    /** Final so subclasses only touch the tag. */
    final override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        writeData(tag)
        return tag
    }
}

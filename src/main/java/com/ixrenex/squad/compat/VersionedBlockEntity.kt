/*
 * Keeps block-entity serialization behind two tag-only hooks: the final save and load overrides
 * let the parent handle its own part first, then pass the same tag to writeData or readData, so
 * subclasses never see the registry lookup.
 */
package com.ixrenex.squad.compat

import net.minecraft.core.BlockPos
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState

/**
 * Version seam for the block entity's tag hooks: subclasses read and write the tag only.
 */
abstract class VersionedBlockEntity(type: BlockEntityType<*>, pos: BlockPos, state: BlockState) :
    BlockEntity(type, pos, state) {

    protected abstract fun writeData(tag: CompoundTag)

    protected abstract fun readData(tag: CompoundTag)

    protected final override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        writeData(tag)
    }

    /**
     * readData runs after the parent has read its fields.
     */
    protected final override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        readData(tag)
    }
}

/*
 * Stores a supply dock's faction in the block's NBT and registers the dock in SupplyPoints when
 * the block entity loads on a server, so the level's list of docks follows what the blocks store.
 */
package com.ixrenex.squad.block.entity

import com.ixrenex.squad.compat.VersionedBlockEntity
import com.ixrenex.squad.init.NeoForgeBlockEntities
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.state.BlockState

/** The supply dock's block entity: it keeps the side the dock serves, and [SupplyPoints] remembers the dock when it loads. */
class SupplyBlockEntity(pos: BlockPos, state: BlockState) : VersionedBlockEntity(NeoForgeBlockEntities.SUPPLY_DOCK.get(), pos, state) {
    /** The side served; null for none. */
    var faction: SquadFaction? = null

    override fun onLoad() {
        // Only a server level has SupplyPoints; on the client nothing happens, and a dock with no
        // faction is not registered.
        val level = level as? ServerLevel ?: return
        faction?.let { SupplyPoints.get(level).remember(blockPos, it) }
    }

    override fun writeData(tag: CompoundTag) {
        // A dock with no faction writes no Faction key.
        faction?.let { tag.putString("Faction", it.name) }
    }

    override fun readData(tag: CompoundTag) {
        // A missing or unknown name matches no faction and leaves the dock serving none.
        faction = SquadFaction.entries.firstOrNull { it.name == tag.getString("Faction") }
    }
}

/*
 * Implements the LoaderHooks port by handing each call to the matching NeoForge hook or entity
 * data; it keeps no state of its own.
 */
package com.ixrenex.squad.platform

import com.ixrenex.squad.domain.port.LoaderHooks
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.state.BlockState
import net.neoforged.neoforge.event.EventHooks

/** NeoForge realisations of the loader interop. */
object NeoForgeLoaderHooks : LoaderHooks {
    /**
     * Goes through NeoForge's mob-griefing event, so other mods can override the mobGriefing game
     * rule for this entity.
     */
    override fun canGrief(level: ServerLevel, entity: Entity) = EventHooks.canEntityGrief(level, entity)
    /**
     * Returns the entity's NeoForge persistent tag, which is saved with the entity, so values
     * written into it survive reloads.
     */
    override fun persistentData(entity: Entity): CompoundTag = entity.persistentData
    /**
     * Uses NeoForge's block hook, so modded blocks can also count as climbable.
     */
    override fun isLadder(state: BlockState, level: LevelReader, pos: BlockPos, entity: LivingEntity): Boolean =
        state.isLadder(level, pos, entity)
}

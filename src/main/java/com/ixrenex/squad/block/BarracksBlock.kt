/*
 * The barracks block. On use, the server looks up the saved configuration for this position and
 * sends it to the player's screen, and removing the block drops the position from the level's
 * Barracks data.
 */
package com.ixrenex.squad.block

import com.ixrenex.squad.block.entity.Barracks
import com.ixrenex.squad.network.OpenBarracksScreenPayload
import com.ixrenex.squad.network.sendToClient
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

/**
 * The barracks. Using it opens its screen with its configuration, where its owner sets the soldiers
 * it trains into its squad ([Barracks] keeps both). Once its block is gone, it trains no more.
 */
class BarracksBlock(properties: Properties) : Block(properties) {
    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hitResult: BlockHitResult): InteractionResult {
        if (player is ServerPlayer) {
            // A position with no queue entry, or no Config in it, opens the screen with an empty
            // tag.
            val config = Barracks.get(player.serverLevel()).queue(pos)?.getCompound("Config") ?: CompoundTag()
            sendToClient(player, OpenBarracksScreenPayload(pos, config))
        }
        // SUCCESS on the client and CONSUME on the server, so the hand swings only on the client.
        return InteractionResult.sidedSuccess(level.isClientSide)
    }

    override fun onRemove(state: BlockState, level: Level, pos: BlockPos, newState: BlockState, movedByPiston: Boolean) {
        // The position is forgotten on the server before the block's own removal runs.
        if (level is ServerLevel) Barracks.get(level).forget(pos)
        super.onRemove(state, level, pos, newState, movedByPiston)
    }
}

/*
 * A supply dock block with its own block entity. Placing it stamps the placer's faction onto the
 * entity and registers the position with the level's SupplyPoints. Using it sends the screen data
 * that SupplyPoints builds for the position, and removing it unregisters the position.
 */
package com.ixrenex.squad.block

import com.ixrenex.squad.block.entity.SupplyBlockEntity
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.network.OpenSupplyScreenPayload
import com.ixrenex.squad.network.sendToClient
import com.ixrenex.squad.squad.PlayerFactionRegistry
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

/**
 * The supply dock: a supply point ([SupplyPoints]) for the side its block entity keeps, first the
 * side of the player who places it. Using it opens the supply screen. Once its block is gone, it
 * serves no more.
 */
class SupplyDockBlock(properties: Properties) : Block(properties), EntityBlock {
    override fun newBlockEntity(pos: BlockPos, state: BlockState) = SupplyBlockEntity(pos, state)

    /**
     * Only a server player with a registered faction sets anything; otherwise the dock keeps its
     * default side and is not remembered as a supply point.
     */
    override fun setPlacedBy(level: Level, pos: BlockPos, state: BlockState, placer: LivingEntity?, stack: ItemStack) {
        val player = placer as? ServerPlayer ?: return
        val dock = level.getBlockEntity(pos) as? SupplyBlockEntity ?: return
        val faction = PlayerFactionRegistry.get(player.server)[player.uuid] ?: return
        dock.faction = faction
        // Marks the entity dirty so the faction is saved with the chunk.
        dock.setChanged()
        // The dock is also recorded in the level's SupplyPoints, which the screen data sent on use
        // is built from.
        SupplyPoints.get(player.serverLevel()).remember(pos, faction)
    }

    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hitResult: BlockHitResult): InteractionResult {
        if (player is ServerPlayer) sendToClient(player, OpenSupplyScreenPayload(pos, SupplyPoints.get(player.serverLevel()).screen(pos)))
        return InteractionResult.sidedSuccess(level.isClientSide)
    }

    override fun onRemove(state: BlockState, level: Level, pos: BlockPos, newState: BlockState, movedByPiston: Boolean) {
        // The dock is forgotten on the server before the block's removal, so the level data holds
        // no removed docks.
        if (level is ServerLevel) SupplyPoints.get(level).forget(pos)
        super.onRemove(state, level, pos, newState, movedByPiston)
    }
}

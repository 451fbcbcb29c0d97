package com.ixrenex.squad.item

import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.network.OpenCommandScreenPayload
import com.ixrenex.squad.network.OpenRecruitScreenPayload
import com.ixrenex.squad.network.ServerPayloadHandlers
import com.ixrenex.squad.network.sendToClient
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.level.Level

/**
 * The squad tool. Its recruiting configuration and its mode are kept on the tool itself (see
 * [ServerPayloadHandlers.onConfigureTool] and [ServerPayloadHandlers.onToggleToolMode]). In recruit
 * mode (0, the mode it starts in) a use raises a squad at the block the player looks at, or opens the
 * recruit screen when he looks at no block; in command mode (1) it opens the command screen of his
 * squads, where each one picked is selected.
 */
class SquadToolItem(properties: Properties) : Item(properties) {

    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        if (player is ServerPlayer) {
            val tool = config(player.getItemInHand(hand))
            if (tool.getInt("Mode") == COMMAND_MODE) {
                openCommandScreen(player)
            } else {
                val at = ServerPayloadHandlers.lookedAtBlock(player)
                if (at != null) raise(player, tool, at) else sendToClient(player, OpenRecruitScreenPayload)
            }
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide)
    }

    /**
     * Raises a squad of the configured class, rank and faction on top of [at], owned by [player].
     * The preset is read as the squad's size less one: preset 0 raises one man, and the recruit
     * screen's presets 0 to 3 raise one to four.
     */
    private fun raise(player: ServerPlayer, tool: CompoundTag, at: BlockPos) {
        val level = player.serverLevel()
        val cls = NpcClass.entries.getOrNull(tool.getInt("Class")) ?: return
        val rank = NpcRank.entries.getOrNull(tool.getInt("Rank")) ?: return
        val faction = SquadFaction.entries.getOrNull(tool.getInt("Faction")) ?: return
        val size = tool.getInt("Preset").takeIf { it >= 0 }?.plus(1) ?: return
        val spot = at.above()
        val men = List(size) {
            NeoForgeEntities.NPC.get().create(level)!!.apply {
                npcClass = cls
                this.rank = rank
                spawnFaction = faction
                moveTo(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5, player.yRot, 0f)
                spawnNpc(level, level.getCurrentDifficultyAt(spot))
            }
        }
        SquadManager.get(level).raise(player.uuid, faction, men)
        men.forEach(level::addFreshEntity)
    }

    /** Sends the player his squads in his level; the client lists them, each selecting its squad. */
    private fun openCommandScreen(player: ServerPlayer) {
        sendToClient(player, OpenCommandScreenPayload(ServerPayloadHandlers.ownSquads(player)))
    }

    companion object {
        /** The tool's mode in which a use opens the command screen; 0 is recruiting. */
        private const val COMMAND_MODE = 1

        /** The squad tool [player] holds, the main hand's first, or else one he carries; null when he has none. */
        fun carried(player: Player): ItemStack? =
            (InteractionHand.entries.map(player::getItemInHand) + player.inventory.items).firstOrNull { it.item is SquadToolItem }

        /** The recruiting configuration and the mode kept on [tool]. */
        fun config(tool: ItemStack): CompoundTag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
    }
}

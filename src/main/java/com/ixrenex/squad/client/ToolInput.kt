/*
 * Makes a use click with Control held and the squad tool in hand switch the tool's mode on the
 * server instead of using the tool.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.item.SquadToolItem
import com.ixrenex.squad.network.ToggleToolModePayload
import com.ixrenex.squad.network.sendToServer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.InteractionHand

/** The squad tool's control-click. */
object ToolInput {
    /**
     * With Control held and the squad tool in [hand], asks the server to switch the tool's mode;
     * true when it did, so the click is not also a use.
     */
    fun toggleModeOnControlClick(hand: InteractionHand): Boolean {
        // With no player there is no click to handle.
        val player = Minecraft.getInstance().player ?: return false
        // Only the hand that triggered the click is checked.
        if (!Screen.hasControlDown() || player.getItemInHand(hand).item !is SquadToolItem) return false
        // The payload carries no data.
        sendToServer(ToggleToolModePayload)
        return true
    }
}

/*
 * Every 20 ticks, sends each player one action-bar line built from his selected squads that still
 * exist; players with none get nothing.
 */
package com.ixrenex.squad.squad

import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer

/**
 * Shows each online player with a selection where his selected squads are deployed: their order
 * and objective, on the action bar.
 */
object DeployPreview {
    private const val INTERVAL_TICKS = 20

    fun tick(server: MinecraftServer) {
        if (server.tickCount % INTERVAL_TICKS != 0) return
        for (player in server.playerList.players) {
            val squads = SquadSelection.of(player.uuid).mapNotNull { SquadManager.get(server, it) }
            if (squads.isEmpty()) continue
            // Gives for example "Squad 1: ATTACK → 10 64 -3 (42 m)"; the distance to the block
            // centre is truncated, so 42.9 becomes 42.
            val text = squads.joinToString("  |  ") { squad ->
                val target = squad.objective?.let { "${it.x} ${it.y} ${it.z} (${player.position().distanceTo(it.center).toInt()} m)" } ?: "no objective"
                "${squad.name}: ${squad.order.name} \u2192 $target"
            }
            player.displayClientMessage(Component.literal(text), true)
        }
    }
}

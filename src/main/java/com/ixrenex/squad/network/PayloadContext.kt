/*
 * Gives payload handlers the player involved and a way to defer work, without depending on
 * NeoForge types.
 */
package com.ixrenex.squad.network

import net.minecraft.world.entity.player.Player

interface PayloadContext {
    fun player(): Player
    fun enqueueWork(task: Runnable)
}

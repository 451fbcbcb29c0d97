/*
 * Adapts NeoForge's IPayloadContext to PayloadContext by forwarding both calls unchanged.
 */
package com.ixrenex.squad.network

import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext

internal class NeoForgePayloadContext(private val context: IPayloadContext) : PayloadContext {
    override fun player(): Player = context.player()
    override fun enqueueWork(task: Runnable) {
        context.enqueueWork(task)
    }
}

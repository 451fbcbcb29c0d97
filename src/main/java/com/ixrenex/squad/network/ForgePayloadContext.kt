package com.ixrenex.squad.network

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player

/**
 * Forge adapter: wraps the sending ServerPlayer; enqueued work runs immediately on the calling
 * thread.
 */
class ForgePayloadContext(private val sender: ServerPlayer) : PayloadContext {
    override fun player(): Player = sender
    /**
     * Runs the task synchronously on the calling thread; nothing is deferred to another thread.
     */
    override fun enqueueWork(task: Runnable) = task.run()
}

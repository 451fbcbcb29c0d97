/*
 * Adapts Fabric's receiver context to PayloadContext: player() is the sender, and enqueueWork
 * hands tasks to the server's executor.
 */
package com.ixrenex.squad.network

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_1657

internal class FabricPayloadContext(private val c: ServerPlayNetworking.Context) : PayloadContext {
    override fun player(): class_1657 = c.player()
    override fun enqueueWork(task: Runnable) { c.server().execute(task) }
}

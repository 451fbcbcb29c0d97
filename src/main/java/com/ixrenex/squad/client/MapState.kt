/*
 * Subscribes to the map feed at login and clears the cached feed at logout, so the next world
 * starts with an empty map.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.network.MapSubscribePayload
import com.ixrenex.squad.network.sendToServer
import net.minecraft.nbt.CompoundTag

/** The client's map feed ([ClientPayloadHandlers.map]): subscribed to at login, forgotten at logout. */
object MapState {
    fun onLogin() = sendToServer(MapSubscribePayload)

    fun onLogout() = ClientPayloadHandlers.mapFeed(CompoundTag())
}

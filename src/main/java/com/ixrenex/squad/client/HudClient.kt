/*
 * Polls the HUD key bindings once per client tick and turns each press into a request payload for
 * the server; nothing is drawn or kept here.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.network.DiplomacyCmdPayload
import com.ixrenex.squad.network.RequestHudPayload
import com.ixrenex.squad.network.RouteCmdPayload
import com.ixrenex.squad.network.sendToServer
import net.minecraft.client.Minecraft

/** The client's side of the HUD keys: each press sends the server its request. */
object HudClient {
    /** Sends a request for each press of the [HudKeys] since the last tick, while the player is in a world. */
    fun onClientTick() {
        // No requests are sent outside a world.
        if (Minecraft.getInstance().player == null) return
        // Looping on consumeClick sends one request per press, so two presses within a tick send
        // two requests.
        while (HudKeys.HUD.consumeClick()) sendToServer(RequestHudPayload)
        while (HudKeys.ROUTE_START.consumeClick()) sendToServer(RouteCmdPayload(0, "", ""))
        while (HudKeys.ROUTE_POINT.consumeClick()) sendToServer(RouteCmdPayload(1, "", ""))
        while (HudKeys.ROUTES.consumeClick()) sendToServer(RouteCmdPayload(6, "", ""))
        while (HudKeys.DIPLOMACY.consumeClick()) sendToServer(DiplomacyCmdPayload(2, 0))
    }
}

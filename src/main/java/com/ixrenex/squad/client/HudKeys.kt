/*
 * Declares the mod's five key bindings, with their default keys, in one Controls category. KEYS is
 * the list that SquadClient registers, and HudClient polls each binding by name.
 */
package com.ixrenex.squad.client

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping

/** The mod's key bindings; [HudClient] sends what each asks of the server. */
object HudKeys {
    /**
     * Translation key for the group these bindings share in the Controls menu.
     */
    private const val CATEGORY = "key.categories.ixrenex"

    /** Opens the HUD of the player's squads. */
    val HUD = KeyMapping("key.ixrenex.hud", InputConstants.KEY_H, CATEGORY)

    /** Starts recording a patrol route. */
    val ROUTE_START = KeyMapping("key.ixrenex.route_start", InputConstants.KEY_R, CATEGORY)

    /** Adds the block looked at to the route being recorded. */
    val ROUTE_POINT = KeyMapping("key.ixrenex.route_point", InputConstants.KEY_G, CATEGORY)

    /** Opens the routes screen. */
    val ROUTES = KeyMapping("key.ixrenex.routes", InputConstants.KEY_N, CATEGORY)

    /** Opens the diplomacy screen. */
    val DIPLOMACY = KeyMapping("key.ixrenex.diplomacy", InputConstants.KEY_J, CATEGORY)

    /**
     * A binding must be in this list to be registered.
     */
    val KEYS = listOf(HUD, ROUTE_START, ROUTE_POINT, ROUTES, DIPLOMACY)
}

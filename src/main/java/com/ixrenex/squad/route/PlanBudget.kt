/*
 * Holds a counter of route plans left this tick; tick and clearAll both reset it to
 * PLANS_PER_TICK, so nothing carries over.
 */
package com.ixrenex.squad.route

import net.minecraft.server.MinecraftServer

/** The route planning allowed per server tick; each tick starts with the whole budget. */
object PlanBudget {
    /** Route plans allowed per server tick. */
    const val PLANS_PER_TICK = 4

    private var left = PLANS_PER_TICK

    fun tick(server: MinecraftServer) {
        left = PLANS_PER_TICK
    }

    fun clearAll() {
        left = PLANS_PER_TICK
    }
}

/*
 * Dispatches the server's post-tick event to twelve subsystems in turn, passing each the same
 * server instance so it can reach every level from one call.
 */
package com.ixrenex.squad

import com.ixrenex.squad.block.entity.Barracks
import com.ixrenex.squad.combat.StrayRounds
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.route.PlanBudget
import com.ixrenex.squad.squad.DeployPreview
import com.ixrenex.squad.squad.FollowOrders
import com.ixrenex.squad.squad.OrderArrival
import com.ixrenex.squad.squad.SelectionHighlight
import com.ixrenex.squad.squad.SquadChunkLoader
import com.ixrenex.squad.squad.SquadReports
import com.ixrenex.squad.team.Diplomacy
import com.ixrenex.squad.vehicle.PilotlessHelicopters

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.tick.ServerTickEvent

/**
 * Multi-subsystem server tick hub: ticks each manager once per server tick,
 * in a fixed order.
 */
@EventBusSubscriber
object ServerTick {
    /**
     * Listens for the Post phase, so every subsystem runs after the server has finished that
     * tick's own world and entity updates.
     */
    @SubscribeEvent
    fun onServerTick(event: ServerTickEvent.Post) {
        // Nothing here catches errors: an exception from any call leaves this handler, and the
        // subsystems listed after it skip that tick.
        SelectionHighlight.tick(event.server)
        DeployPreview.tick(event.server)
        PilotlessHelicopters.tick(event.server)
        Diplomacy.tick(event.server)
        MapFeed.tick(event.server)
        SquadChunkLoader.tick(event.server)
        Barracks.tick(event.server)
        OrderArrival.tick(event.server)
        FollowOrders.tick(event.server)
        SquadReports.tick(event.server)
        PlanBudget.tick(event.server)
        StrayRounds.tick(event.server)
    }
}

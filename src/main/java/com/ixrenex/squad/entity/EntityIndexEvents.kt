/*
 * Forwards NeoForge entity join and leave events to each registry, so every registry sees an
 * entity enter and exit its level through the same pair of events. Leave also notifies
 * SmokeClouds, which has no join call here. Join and leave lists must stay matched, or a registry
 * keeps entities that have already left.
 */
package com.ixrenex.squad.entity

import com.ixrenex.squad.combat.SmokeClouds
import com.ixrenex.squad.combat.StrayRounds
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

@EventBusSubscriber
object EntityIndexEvents {

    @SubscribeEvent
    fun onJoin(event: EntityJoinLevelEvent) {
        // Each EntityIndex registry applies its own accepts filter and ignores non-server levels,
        // so every entity can be passed here unfiltered.
        GrenadeRegistry.join(event.entity, event.level)
        SmokeCloudRegistry.join(event.entity, event.level)
        DroneRegistry.join(event.entity, event.level)
        StrayRounds.join(event.entity, event.level)
    }

    @SubscribeEvent
    fun onLeave(event: EntityLeaveLevelEvent) {
        GrenadeRegistry.leave(event.entity, event.level)
        SmokeCloudRegistry.leave(event.entity, event.level)
        SmokeClouds.leave(event.entity, event.level)
        DroneRegistry.leave(event.entity, event.level)
        StrayRounds.leave(event.entity, event.level)
    }
}

/*
 * On every living entity's death on the server, passes its UUID and containing block position to
 * that level's SquadManager so squad focus on it is cleared.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.squad.SquadManager
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent

/** Clears squad focus references on an entity that has died. */
@EventBusSubscriber
object SquadFocusCleanup {
    @SubscribeEvent
    fun onDeath(event: LivingDeathEvent) {
        // Deaths seen on the client are ignored.
        val level = event.entity.level() as? ServerLevel ?: return
        SquadManager.get(level).clearDeadFocus(
            event.entity.uuid,
            BlockPos.containing(event.entity.position()),
        )
    }
}

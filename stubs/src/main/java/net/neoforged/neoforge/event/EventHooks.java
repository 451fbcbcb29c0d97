// Stand-in for the host (NeoForge): NeoForge's hooks into game rules.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class EventHooks {
    private EventHooks() {
    }

    /** The mobGriefing rule of the level, which the host keeps on. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        // Entity is ignored; NeoForge also posts a griefing event.
        return level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING);
    }
}

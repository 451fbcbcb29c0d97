package com.ixrenex.squad.squad

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3

/**
 * Keeps `SquadOrder.FOLLOW` squads on their owner: the objective is moved to the owner's feet
 * and the owner's heading is tracked. The order is stopped once the owner is gone or no longer
 * with the squad.
 */
object FollowOrders {
    private const val INTERVAL_TICKS = 10

    /** Re-aim only when the owner has moved at least this far, so a standing owner costs nothing. */
    private const val OBJECTIVE_STEP = 4.0

    /** Below this horizontal step the owner is stationary and no heading is inferred. */
    private const val MIN_STEP = 0.4

    fun tick(server: MinecraftServer) {
        // Runs on every tenth server tick, for example ticks 0, 10 and 20.
        if (server.tickCount % INTERVAL_TICKS != 0) return
        val mgr = SquadManager.get(server)
        for (squad in mgr.all().filter { it.order == SquadOrder.FOLLOW }) {
            // Only a ServerPlayer owner can be followed; any other entity, or none, falls through
            // to standing down.
            val owner = SquadManager.findEntity(server, squad.owner) as? ServerPlayer
            if (owner != null && stillWithOwner(server, squad, owner)) {
                follow(mgr, squad, owner)
            } else {
                // Stand down in the owner's level, or else in the level of a loaded member;
                // when neither is available, leave the order as it is.
                val home = owner?.serverLevel()
                    ?: squad.members.firstNotNullOfOrNull { SquadManager.findEntity(server, it) }?.level() as? ServerLevel
                if (home != null) mgr.stopFollowing(home, squad)
            }
        }
    }

    /**
     * The owner is alive, not spectating, and in the same level as the squad's first loaded
     * member (or no member is loaded).
     */
    private fun stillWithOwner(server: MinecraftServer, squad: Squad, owner: ServerPlayer): Boolean {
        if (!owner.isAlive || owner.isSpectator) return false
        // Only the first member that can be found is compared, so other members may be in other
        // levels.
        val home = squad.members.firstNotNullOfOrNull { SquadManager.findEntity(server, it) }?.level()
        // With no member loaded, the owner is taken to still be with the squad.
        return home == null || home == owner.level()
    }

    private fun follow(mgr: SquadManager, squad: Squad, owner: ServerPlayer) {
        // Focus is written only when it differs from the owner.
        if (squad.focusEntity != owner.uuid) mgr.setFocus(squad.id, owner.uuid)
        val position = owner.position()
        val last = squad.followLast
        if (last != null) {
            // Vertical movement is dropped, so climbing or falling in place gives no heading.
            val step = Vec3(position.x - last.x, 0.0, position.z - last.z)
            // A 0.3-block step gives heading ZERO, and a 3-by-4 step (length 5) gives (0.6, 0,
            // 0.8).
            squad.followHeading = if (step.length() >= MIN_STEP) step.normalize() else Vec3.ZERO
        }
        // Recorded on every run, so the next step measures movement over the last ten ticks.
        squad.followLast = position
        val target = squad.objective?.center
        // This uses full 3D distance, unlike the heading step, so 4 blocks of purely vertical
        // movement also moves the objective.
        if (target == null || target.distanceTo(position) >= OBJECTIVE_STEP) {
            squad.objective = owner.blockPosition()
            squad.objectiveDimension = owner.serverLevel().dimension()
            mgr.setDirty()
        }
    }
}

package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Drops a smoke screen over a squad that is backing off, so its members are covered while they
 * walk away.
 */
class RetreatSmoke(private val level: ServerLevel) {

    /** One smoke screen per squad retreat, keyed by squad; a new stamp starts a fresh one. */
    private class Screen(val stamp: Int) {
        val thrown = mutableListOf<Vec3>()
        var tries = 0
        var nextTick = 0L
    }

    private val screens = HashMap<UUID, Screen>()

    /**
     * Covers [members]' retreat toward [toward], retrying a missed throw a limited number of times
     * with a pause between attempts.
     */
    fun cover(
        squad: UUID,
        stamp: Int,
        members: List<NpcEntity>,
        holding: Set<UUID>,
        toward: Vec3?,
    ) {
        // A stored screen with a different stamp belongs to an earlier retreat and is replaced, so
        // a new retreat starts with no throws and no tries spent.
        val screen = screens[squad]?.takeIf { it.stamp == stamp } ?: Screen(stamp).also { screens[squad] = it }
        val wanted = SmokeScreen.grenadesFor(members.size)
        val now = level.gameTime
        // Attempts stop once enough grenades have landed, once TRIES attempts are used, or until
        // the pause since the last attempt has passed.
        val due = screen.thrown.size < wanted && screen.tries < TRIES && now >= screen.nextTick
        if (toward == null || !due) return

        // The try and the pause are charged before throwing, so a throw that lands nothing still
        // counts. For example, an attempt at tick 100 allows the next one at tick 120.
        screen.tries += 1
        screen.nextTick = now + RETRY_TICKS
        // Prefer the members still holding; if none of them can throw, fall back to the whole squad.
        val covering = members.filter { it.uuid in holding }
        val throwers = if (SmokeScreen.throwers(covering).isEmpty()) members else covering
        // Only the shortfall is requested, and earlier throw points are passed along with it.
        val targets = SmokeScreen.lay(level, throwers, toward, wanted - screen.thrown.size, screen.thrown)
        screen.thrown += SmokeScreen.throwAt(level, throwers, targets)
    }

    /** Drops the squad's screen; the next retreat earns a fresh one. */
    fun forget(squad: UUID) {
        screens.remove(squad)
    }

    fun clear() = screens.clear()

    private companion object {
        // Retry a missed throw a few times, then give up — never every tick forever.
        const val TRIES = 5
        const val RETRY_TICKS = 20L
    }
}

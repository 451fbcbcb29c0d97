/*
 * see opens or extends an episode and point reads it. The episode ends on cancel, when the rounds
 * run out, or 200 ticks after the last sighting.
 */
package com.ixrenex.squad.entity.ai

import java.util.UUID
import net.minecraft.world.phys.Vec3

/**
 * The last-seen-fire episode: who the NPC saw fire at him and from where, and the rounds he may
 * spend firing blind at that point. A new shooter, or the same one after the episode ran out,
 * starts a fresh episode with a full round budget.
 */
class SeenFire {
    private var shooter: UUID? = null
    private var from: Vec3? = null
    private var seenAt = Long.MIN_VALUE / 2

    /** Blind rounds left in this episode; each blind shot spends one. */
    var roundsLeft = 0

    /** [id] was seen firing from [source] at [now]. */
    fun see(id: UUID, source: Vec3, now: Long) {
        // Because point is null once the rounds are spent, seeing the same shooter then also
        // refills the budget.
        if (id != shooter || point(now) == null) roundsLeft = ROUNDS
        shooter = id
        from = source
        // Each sighting restarts the 200 ticks: a shooter seen at 500 and again at 650 keeps the
        // rounds left, and the episode lasts until 849.
        seenAt = now
    }

    /** Whether the episode is about [id]. */
    fun observed(id: UUID): Boolean = shooter == id

    /** The point to fire at, while the episode lasts (200 ticks) and rounds are left. */
    fun point(now: Long): Vec3? = from?.takeIf { roundsLeft > 0 && now - seenAt < EPISODE_TICKS }

    /** Ends the episode. */
    fun cancel() {
        shooter = null
        from = null
        roundsLeft = 0
    }

    private companion object {
        const val ROUNDS = 12
        const val EPISODE_TICKS = 200L
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity

/**
 * Bookkeeping for which shared [NpcActivity] resources this NPC is currently holding, so that all of
 * them can be released in one call.
 *
 * The owner token is passed on every claim and release.
 */
class Claim(private val npc: NpcEntity, private val owner: Any) {
    /**
     * Tracks kinds held so each is claimed and released on the NPC at most once.
     */
    private val held = HashSet<NpcActivity>()

    /** Acquire [kind] if not already held. */
    fun take(kind: NpcActivity) {
        if (held.add(kind)) npc.claim(kind, owner)
    }

    /** Release [kind] if held; no-op for anything this claim does not own. */
    fun drop(kind: NpcActivity) {
        if (held.remove(kind)) npc.release(kind, owner)
    }

    /** Release every claim this holder holds. */
    fun dropAll() {
        // Iterates a copy because drop removes entries from held.
        for (kind in held.toList()) drop(kind)
    }
}

/*
 * Keeps a map from squad id to the id of the operation with authority over it, and clear empties
 * it whole.
 */
package com.ixrenex.squad.ai.integration

import java.util.UUID

/**
 * The coordination authority of one level's native tactics ([NativeTactics.World.post]): the
 * operation that has the say over each squad. Nothing records into it yet; the world only clears it.
 */
class CoordinationPost {
    private val authority = HashMap<UUID, UUID>()

    fun clear() = authority.clear()
}

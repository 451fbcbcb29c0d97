/*
 * Maps a crossing squad's id to the id of its boat, and clearAll empties the map.
 */
package com.ixrenex.squad.entity.ai

import java.util.UUID

/** Boat crossings under way: the boat each crossing squad rides. Kept for the session only. */
object BoatTrips {
    private val boats = HashMap<UUID, UUID>()

    fun clearAll() = boats.clear()
}

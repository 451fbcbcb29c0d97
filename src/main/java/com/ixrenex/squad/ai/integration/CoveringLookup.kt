/*
 * Wraps a UUID-keyed snapshot map as a lookup function that returns null for absent ids.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import java.util.UUID

private class CoveringLookup(
    private val map: HashMap<UUID, TacticalSnapshot>,
) : (UUID) -> TacticalSnapshot? {
    override fun invoke(id: UUID): TacticalSnapshot? = map[id]
}

package com.ixrenex.squad.squad

import com.ixrenex.squad.combat.tactics.TacticalContact
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import java.util.UUID

/** A squad's in-memory tactical memory; it is not saved and starts empty after a load. */
class SquadTacticalState {
    /** The contacts the members have seen, by entity id; stale ones are pruned when collected. */
    val contacts: MutableMap<UUID, TacticalContact> = HashMap()

    /** The latest combat view, rebuilt on each tactics refresh. */
    var snapshot: TacticalSnapshot? = null

    /** The most members the squad has fielded at once. */
    var peakStrength: Int = 0

    /** The game time the next assessment is due; [Long.MIN_VALUE] makes it due at once. */
    var nextAssessment: Long = Long.MIN_VALUE
}

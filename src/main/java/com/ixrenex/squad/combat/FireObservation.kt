package com.ixrenex.squad.combat

import java.util.UUID

/**
 * An NPC's shooting record, written as his gun is fired and his lanes are checked: the window since
 * his target first became shootable, and how his recent lane checks went.
 */
class FireObservation {
    /** The target the shooting window belongs to. */
    var target: UUID? = null

    /** Game time [target] first became shootable; null while there is no window. */
    var firstShootableAt: Long? = null

    /** Shots fired at [target] since [firstShootableAt]. */
    var shots = 0

    /** Whether the gun is automatic, which makes the opening burst longer. */
    var automatic = false

    /** Game time a clear shot was last recorded. */
    var clearShotAt = Long.MIN_VALUE / 2

    /** Lane checks in a row blocked by an ally. */
    var allyBlockedChecks = 0

    /** Lane checks in a row blocked by a vehicle hull. */
    var hullBlockedChecks = 0
}

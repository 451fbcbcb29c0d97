package com.ixrenex.squad.ai.tactics

/**
 * What a force is to do: a [SquadMission] per squad, plus the terms ([secure], [attack], [callOff],
 * [review]) shared by the whole force.
 */
data class OperationMission(
    val squads: List<SquadMission>,
    val secure: AreaControlTask? = null,
    val attack: AttackRoles = AttackRoles.NONE,
    val callOff: CallOff? = null,
    /** Whether the force is to stand down and review the operation. */
    val review: Boolean = false,
)

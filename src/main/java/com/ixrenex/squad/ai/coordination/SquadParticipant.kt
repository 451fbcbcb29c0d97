/*
 * Describes one participant; an omitted role defaults to GROUND, placing it in the ground view.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

data class SquadParticipant(
    val id: UUID,
    val principal: UUID,
    val faction: String,
    val dimension: String,
    val orderVersion: Long,
    val role: ParticipantRole = ParticipantRole.GROUND,
)

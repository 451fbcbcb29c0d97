/*
 * Pairs a participant with command and operation ids and an issue time.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

data class PendingReinforcement(
    val participant: SquadParticipant,
    val command: UUID,
    val operation: UUID,
    val issuedAt: Long,
)

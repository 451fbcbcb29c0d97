/*
 * Bundles one tactical order with its objective, participants, entry area, issuing principal and
 * issue time.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

data class CommandBatch(
    val id: UUID,
    val principal: UUID,
    val order: TacticalOrder,
    val objective: ObjectiveKey,
    val participants: List<SquadParticipant>,
    val issuedAt: Long,
    val entry: EntryArea,
)

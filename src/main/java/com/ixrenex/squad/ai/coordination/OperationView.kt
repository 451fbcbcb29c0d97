/*
 * Immutable snapshot of one operation: its order, objective, entry area, status and members keyed
 * by id, with role-filtered member views derived from the members map.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

data class OperationView(
    val id: UUID,
    val principal: UUID,
    val order: TacticalOrder,
    val objective: ObjectiveKey,
    val issuedAt: Long,
    val entry: EntryArea,
    val members: Map<UUID, SquadParticipant>,
    val status: OperationStatus,
) {
    /**
     * Filtered afresh on each read, so it always matches members.
     */
    val ground: Map<UUID, SquadParticipant>
        get() = members.filterValues { it.role == ParticipantRole.GROUND }

    val support: Map<UUID, SquadParticipant>
        get() = members.filterValues { it.role == ParticipantRole.SUPPORT }
}

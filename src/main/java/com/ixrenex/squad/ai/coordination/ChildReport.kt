/*
 * Status update for one assignment ticket, with a sequence number, observation time, optional
 * evidence, reason and revision.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.ActionEvidence

data class ChildReport(
    val ticket: AssignmentTicket,
    val sequence: Long,
    val observedAt: Long,
    val status: AssignmentStatus,
    val evidence: List<ActionEvidence> = emptyList(),
    val reason: String? = null,
    val revision: Long = 0,
)

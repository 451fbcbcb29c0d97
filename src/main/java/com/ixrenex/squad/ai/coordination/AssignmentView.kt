/*
 * Snapshot of one assignment with its task, status, latest child report and revision; revisedAt
 * defaults to issuedAt when not given.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.TaskCall

data class AssignmentView(
    val ticket: AssignmentTicket,
    val task: TaskCall<*>,
    val issuedAt: Long,
    val status: AssignmentStatus,
    val report: ChildReport?,
    val holdReason: String? = null,
    val revision: Long = 0,
    val revisedAt: Long = issuedAt,
    val continuous: Boolean = false,
)

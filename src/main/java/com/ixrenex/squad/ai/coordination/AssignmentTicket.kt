/*
 * Identifies one assignment that a parent execution ticket hands to a child agent.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.ExecutionTicket
import com.ixrenex.squad.ai.planning.PlanOwner
import java.util.UUID

data class AssignmentTicket(
    val id: UUID,
    val parent: ExecutionTicket,
    val child: AgentId,
) {
    /**
     * A new PlanOwner pairing the child with this ticket's id is built on every read.
     */
    val owner: PlanOwner get() = PlanOwner(child, id)
}

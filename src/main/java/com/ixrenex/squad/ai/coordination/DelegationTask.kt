/*
 * Parameters of a delegate action: the child agent, its task call, and whether success keeps it
 * running.
 */
package com.ixrenex.squad.ai.coordination

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.TaskCall

data class DelegationTask(
    val child: AgentId,
    val task: TaskCall<*>,
    val continuous: Boolean = false
)
